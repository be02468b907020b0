/*
 * Builds the grid of room tiles from a JSON list cached in shared preferences. showRooms reads the
 * array stored under a key and passes it to createRows, which puts up to two tiles made by
 * createRow into each table row. Each tile loads its poster from a locally stored PNG on a
 * background thread and hands the bitmap back to the view. Tapping the poster opens RoomActivity
 * with the room's kp, title and room_code.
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomsFactory {
    static final String TAG = "VMESTETV_ROOMSFACTORY";

    /**
     * Returns a vertical tile with the poster above the title, or null when jRoom lacks kp, title
     * or room_code; all three are read before the poster thread starts, so a bad entry starts no
     * thread.
     */
    public static LinearLayout createRow(Activity myActivity, Context myContext, JSONObject jRoom) {
        final String kp, title, room_code;
        LinearLayout ll = new LinearLayout(myContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        final ImageView image = new ImageView(myContext);
        TextView textView = new TextView(myContext);
        try
        {
            kp = jRoom.getString("kp");
            title = jRoom.getString("title");
            room_code = jRoom.getString("room_code");
            // The poster comes from app-private file storage as kp-<kp>.png, for example
            // kp-301.png for kp 301; if the file is absent the image stays empty and only a log
            // line is written.
            Thread getFilmPoster = new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        InputStream fileInputStream = myContext.openFileInput("kp-" + kp + ".png");
                        bitmap = BitmapFactory.decodeStream(fileInputStream);
                        fileInputStream.close();
                        // The bitmap is set through post because views may only be changed on the
                        // UI thread.
                        image.post(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(bitmap);
                            }
                        });
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "createFilmRow FileNotFoundException");
                    } catch (IOException e) {
                        Log.e(TAG,"createFilmRow IOException");
                    }
                }
            });
            getFilmPoster.start();

            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            image.setPadding(20,30,20,10);
            image.setMaxHeight(600);

            image.setClickable(true);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The three strings travel as intent extras; the same bundle is also passed as
                    // the start options.
                    Intent intent = new Intent(myActivity, RoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("kp", kp);
                    bundle.putString("title", title);
                    bundle.putString("room_code", room_code);
                    intent.putExtras(bundle);
                    ContextCompat.startActivity(myContext,intent,bundle);
                }
            });

            ll.addView(image);

            textView.setText(jRoom.getString("title"));
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setHeight(50);
            textView.setWidth(300);
            textView.setMaxLines(3);
            textView.setPadding(10,5,10,10);
            ll.addView(textView);
        } catch (JSONException e)
        {
            Log.e(TAG,"createFilmRow IOException");
            // Null tells createRows to drop this entry and discard the views built so far.
            ll = null;
        }
        return ll;
    }

    /**
     * A missing key falls back to an empty array, so nothing is shown. The progress bar is hidden
     * either way, but the scroll view becomes visible only when there is at least one entry.
     */
    public static void showRooms(Activity myActivity, Context myContext, ProgressBar loadingPb, ScrollView scrollView, TableLayout layout, String type) throws JSONException {
        SharedPreferences sharedPreferences = myContext.getSharedPreferences("vmestetv",Context.MODE_PRIVATE);
        String filmsString = sharedPreferences.getString(type, "[]");
        JSONArray films = new JSONArray(filmsString);
        Log.d(TAG,"showFilm tag="+type+" films_count=" + films.length());

        loadingPb.setVisibility(View.GONE);
        if (films.length() > 0) {
            scrollView.setVisibility(View.VISIBLE);
            int i = 0;
            // createRows returns the index of the last entry it consumed, so the increment moves
            // to the next unread one; with 5 entries the rows hold 0 and 1, 2 and 3, then 4 alone,
            // and the loop stops at 6.
            while(i < films.length()) {
                i = createRows(myActivity, myContext, layout, films, i);
                i++;
            }

        }
    }

    /**
     * Consumes entries i and i+1 into one table row. If entry i gives no tile, nothing is added
     * and i comes back unchanged, so the caller skips just that entry and the next one starts a
     * fresh row.
     */
    public static int createRows(Activity myActivity, Context myContext, TableLayout layout, JSONArray films, int i) throws JSONException {


        TableRow tableRow = new TableRow(myContext);

        if (i < films.length()) {
            LinearLayout ll = RoomsFactory.createRow(myActivity, myContext, films.getJSONObject(i));
            if (ll == null) return i;
            tableRow.addView(ll);
        }


        // When this index is past the end, the row keeps a single tile and the returned value
        // equals films.length().
        i++;
        if (i < films.length()) {
            LinearLayout ll = RoomsFactory.createRow(myActivity, myContext, films.getJSONObject(i));
            // A bad second entry still leaves the row with the first one.
            if (ll != null) tableRow.addView(ll);
        }

        layout.addView(tableRow);
        return i;
    }


}
