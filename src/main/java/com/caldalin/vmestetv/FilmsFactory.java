/*
 * Builds a grid of film tiles from a JSON array that is stored in the "vmestetv" preferences under
 * a key the caller chooses. showFilms parses that array and, when it is not empty, swaps the
 * progress bar for the scroll view. It then walks the array with createFilmRows, which puts up to
 * two tiles, each built by createFilmRow, into one TableRow. A tile shows a poster, read on a
 * worker thread from the private file "kp-" + kp + ".png", above the title. Tapping the poster
 * opens FilmActivity for that film. With an empty array, no views are changed.
 */
package com.caldalin.vmestetv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilmsFactory {

    final static String TAG = "VMESTETV_FILMSFACTORY";
    public FilmsFactory() {
    }

    /**
     * Needs "kp" and "title" in the film object. If either is missing, the error is logged and
     * null is returned before the poster thread starts, so the caller gets no tile.
     */
    public static LinearLayout createFilmRow(Activity activity, final Context context, final JSONObject film) {
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final ImageView image = new ImageView(context);
        final TextView text = new TextView(context);
        try {
            final String kp = film.getString("kp");
            final String title = film.getString("title");
            // The file read and decode run off the UI thread; the bitmap goes back through
            // image.post. A missing poster file is only logged, and the tile keeps an empty image.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream is = context.openFileInput("kp-" + kp +".png");
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        image.post(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(bmp);
                            }
                        });
                    } catch (FileNotFoundException e) {
                        SentryLogcatAdapter.e(TAG, "createFilmRow FileNotFoundException");
                    } catch (IOException e) {
                        SentryLogcatAdapter.e(TAG, "createFilmRow IOException");
                    }
                }
            });
            thread.start();
            // Fills the width and keeps the image's aspect ratio through adjustViewBounds, with
            // height capped at 600 pixels.
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            image.setPadding(20, 30, 20, 10);
            image.setMaxHeight(600);
            image.setClickable(true);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // kp and title go in as intent extras, which FilmActivity reads. The same
                    // bundle is also passed as the start-options argument.
                    Intent intent = new Intent(activity, FilmActivity.class);
                    Bundle b = new Bundle();
                    b.putString("kp", kp);
                    b.putString("title", title);
                    intent.putExtras(b);
                    ContextCompat.startActivity(context, intent, b);
                }
            });
            linearLayout.addView(image);

            text.setText(film.getString("title"));
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            text.setHeight(50);
            text.setWidth(300);
            text.setMaxLines(3);
            text.setPadding(10,5, 10, 10);
            linearLayout.addView(text);
            return linearLayout;
        }
        catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "createFilmRow IOException");
        }
        return null;
    }


    /**
     * Touches views, so it must run on the UI thread. A missing key reads as "[]" and changes
     * nothing, leaving the progress bar as it was.
     */
    public static void showFilms(Activity activity, Context context, final ProgressBar progressBar, final ScrollView scrollView, final TableLayout table, String tag) throws JSONException {
        SharedPreferences sharedPref = context.getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        JSONArray films = new JSONArray(sharedPref.getString(tag, "[]"));
        Log.d(TAG, "showFilm tag="+tag+" films_count="+ films.length());
        if (films.length() > 0) {
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            int i = 0;
            while (i < films.length()) {
                // Each call returns the last index it handled, so i moves by two per full row.
                // With 5 films: i = 0 builds films 0 and 1 and returns 1; i = 2 builds 2 and 3; i
                // = 4 builds only film 4 and returns 5; then i = 6 ends the loop.
                i = createFilmRows(activity, context, table, films, i) + 1;
            }
        }
    }

    /**
     * Puts films i and i+1, where present, into one row. If a tile cannot be built, it returns
     * that index, and the caller moves past it. A row whose first tile was built is still added.
     */
    public static int createFilmRows(Activity activity, Context context, final TableLayout table, JSONArray films, int i) throws JSONException {
        TableRow tableRow = new TableRow(context);
        int last = i;
        // From showFilms this always holds, because the loop only calls while i < length.
        if (last < films.length()) {
            LinearLayout linearLayout = createFilmRow(activity, context, films.getJSONObject(last));
            if (linearLayout != null) {
                tableRow.addView(linearLayout);
            } else {
                // The row is dropped without being added. For example, if film 0 fails, 0 comes
                // back, the caller moves to i = 1, and the next row pairs films 1 and 2.
                return last;
            }
        }
        ++last;
        if (last < films.length()) {
            LinearLayout linearLayout = createFilmRow(activity, context, films.getJSONObject(last));
            if (linearLayout != null) {
                tableRow.addView(linearLayout);
            } else {
                // Keeps the row with its first tile. The returned index is that of the failed
                // film, so the caller resumes two past the start.
                table.addView(tableRow);
                return last;
            }
        }
        table.addView(tableRow);
        return last;
    }
}
