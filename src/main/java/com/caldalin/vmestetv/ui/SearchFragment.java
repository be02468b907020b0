/*
 * A film search screen. Submitting a query runs CaldalinTVAPI.search on a worker thread, saves the
 * raw response as "last_search" and each film as "kp-info-<kp>" in the "vmestetv" preferences,
 * asks cacheFilmImage to cache each poster, and then rebuilds the result list on the UI thread.
 * When the view is created, the saved "last_search" is drawn again, so the previous results appear
 * without a request. createFilmView builds each result row, reads the poster from a private file
 * named "kp-<kp>.png" on its own thread, and opens FilmActivity when the poster is tapped.
 * mLastSearchText blocks the same text from being sent twice until a failure clears it.
 */
package com.caldalin.vmestetv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.caldalin.vmestetv.FilmActivity;
import com.caldalin.vmestetv.R;
import com.caldalin.vmestetv.CaldalinTVAPI;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    private static final String ARG_TEXT = "text";
    private String TAG = "VMESTETV_SEARCH";
    /**
     * The inflated root is kept so that updateSearch and its UI-thread callback can find
     * R.id.searchResults after onCreateView has returned.
     */
    private View mView;
    /**
     * Holds the text of the last query sent. It is null at first and after a failed search, so the
     * first submission of any text always runs.
     */
    private String mLastSearchText;
    public SearchFragment() {}

    public static SearchFragment newInstance(String text) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_search, container, false);
        SearchView searchView = mView.findViewById(R.id.searchView);
        ImageView imageWaiting = mView.findViewById(R.id.imageWaiting);
        // The image stays hidden until a search starts. updateSearch shows it and makes it pulse,
        // and either the success callback or searchFailed hides it again.
        imageWaiting.setVisibility(View.GONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "onQueryTextSubmit s=" + query);
                updateSearch(query, imageWaiting);
                // Returning true marks the submit as handled, so SearchView does not run its
                // default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "onQueryTextChange s=" + newText);
                // Typing alone starts no search; only a submit does.
                return true;
            }
        });

        SharedPreferences preferences = getContext().getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        try {
            // The default "{}" parses to an object with no "data" key, so on the first run nothing
            // is restored.
            String last_search = preferences.getString("last_search", "{}");
            JSONObject o = new JSONObject(last_search);
            // Restored rows are built on the main thread from the saved JSON. No network call is
            // made here.
            if (o.has("data")) {
                JSONArray jsonArray = o.getJSONArray("data");
                LinearLayout searchResultsLayout = mView.findViewById(R.id.searchResults);
                for (int i = 0; i < jsonArray.length(); i++) {
                    View filmView = createFilmView(jsonArray.getJSONObject(i));
                    searchResultsLayout.addView(filmView);
                }
            }
        } catch (JSONException e) {}

        return mView;
    }

    /**
     * Builds one horizontal row: the poster on the left, and on the right a vertical column
     * holding the title, country, genre and description. All five string keys must be present, or
     * getString throws before any view is returned.
     */
    private View createFilmView(JSONObject film) throws JSONException {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        String kp = film.getString("kp");
        String title = film.getString("title");
        String country = film.getString("country");
        String genre = film.getString("genre");
        String description = film.getString("description");

        // A description longer than 160 characters keeps only its first 160 and gets "..." added.
        // For example, a 200-character text becomes 163 characters, while one of exactly 160 is
        // left unchanged.
        if (description.length() > 160) {
            description = description.substring(0, 160) + "...";
        }


        // The ImageView goes into the row at once with no bitmap. Its size, padding and scaling
        // are set only if a poster decodes, so a missing poster leaves an empty default view.
        ImageView image = new ImageView(getContext());
        // Load the cached poster off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The poster is read only from the app's private files. A missing file raises
                    // FileNotFoundException, which is just logged below.
                    InputStream stream = image.getContext().openFileInput("kp-" + kp + ".png");
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    // decodeStream returns null for data it can't decode, and in that case the
                    // image stays empty.
                    if (bitmap != null) {
                        if (image != null) {
                            // post runs the block on the UI thread, because views may only be
                            // changed there.
                            image.post(new Runnable() {
                                @Override
                                public void run() {
                                    image.setImageBitmap(bitmap);
                                    image.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    ));
                                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    image.setAdjustViewBounds(true);
                                    image.setPadding(20, 30, 20, 10);
                                    // Height is capped at 600 px. With adjustViewBounds set, the
                                    // width scales to keep the poster's aspect ratio.
                                    image.setMaxHeight(600);
                                    image.setClickable(true);
                                }
                            });
                        } else {
                            SentryLogcatAdapter.e(TAG, "image is null");
                        }
                    }
                }
                catch(FileNotFoundException e) {
                    Log.d(TAG, "FileNotFoundException createFilmView");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();

        // Setting a listener already makes the view clickable, so a tap opens FilmActivity with
        // this row's kp and title even before the poster loads.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent filmIntent = new Intent(getActivity(), FilmActivity.class);
                filmIntent.putExtra("kp", kp);
                filmIntent.putExtra("title", title);
                startActivity(filmIntent);
            }
        });

        LinearLayout infoLayout = new LinearLayout(getContext());
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels: 10 left, 20 top, 5 right and 0 bottom, which puts the text column
        // just beside the poster.
        infoLayoutParams.setMargins(10, 20, 5, 0);
        infoLayout.setLayoutParams(infoLayoutParams);

        TextView titleView = new TextView(getContext());
        titleView.setTextSize(22);
        titleView.setText(title);
        TextView countryView = new TextView(getContext());
        countryView.setText(country);
        TextView genreView = new TextView(getContext());
        genreView.setText(genre);
        TextView descriptionView = new TextView(getContext());
        descriptionView.setText(description);


        infoLayout.addView(titleView);
        infoLayout.addView(countryView);
        infoLayout.addView(genreView);
        infoLayout.addView(descriptionView);

        // Adding the poster first places it left of the text column in the horizontal row.
        layout.addView(image);
        layout.addView(infoLayout);

        return layout;
    }
    /**
     * Clears the result list and starts the waiting image, then on a worker thread runs search,
     * saves the response, caches the posters and rebuilds the list on the UI thread. It touches
     * views directly, so it has to be called on the UI thread, as the submit listener does.
     */
    public void updateSearch(String text, ImageView imageWaiting) {
        // mLastSearchText is set before the request runs and cleared again if it fails, so the
        // same text can then be retried.
        if (Objects.equals(mLastSearchText, text)) {
            // Запрос уже был выполнен.
            return;
        }
        mLastSearchText = text;
        Activity activity = getActivity();
        // The Activity captured here is used by the worker thread in place of getActivity(), which
        // can become null while the request runs.
        if (activity == null) return;
        LinearLayout searchResultsLayout = mView.findViewById(R.id.searchResults);
        // Old results are removed at once, so the list stays empty while the request runs.
        searchResultsLayout.removeAllViews();
        imageWaiting.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        animation.setDuration(1000); // duration - one second
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(Animation.REVERSE); // animation mode
        imageWaiting.startAnimation(animation);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaldalinTVAPI tvapi = new CaldalinTVAPI();
                    JSONObject res = tvapi.search(text);
                    // Every write goes into one editor, which is applied only after all films have
                    // been handled.
                    SharedPreferences.Editor editor = activity.getSharedPreferences("vmestetv", Context.MODE_PRIVATE).edit();
                    editor.putString("last_search", res.toString());
                    JSONArray films = res.getJSONArray("data");
                    for (int i = 0; i < films.length(); i++) {
                        JSONObject film = films.getJSONObject(i);
                        String kp = film.getString("kp");
                        // Called for each film before the list is rebuilt. If it throws any of the
                        // exception types caught below, the search ends as a failure.
                        tvapi.cacheFilmImage(kp, film.getString("image_url"), activity);
                        // Each film's own JSON is stored under its kp. For example, kp "123" gives
                        // the key "kp-info-123".
                        editor.putString("kp-info-" + kp, film.toString());
                    }
                    // If a JSON or IO error happens earlier, nothing from this search is saved.
                    editor.apply();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have left the screen while the search ran.
                            if (getContext() == null) return;
                            imageWaiting.setVisibility(View.GONE);
                            imageWaiting.clearAnimation();
                            LinearLayout searchResultsLayout = mView.findViewById(R.id.searchResults);
                            // The list is cleared again because another search with different text
                            // may have finished and filled it while this one ran.
                            searchResultsLayout.removeAllViews();
                            for (int i = 0; i < films.length(); i++) {
                                try {
                                    View filmView = createFilmView(films.getJSONObject(i));
                                    searchResultsLayout.addView(filmView);
                                } catch (JSONException e) {
                                    // This runs inside the posted Runnable, so the catch blocks of
                                    // the worker thread below do not cover it.
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    // This is reached when the response has no "data" array, or when a film lacks
                    // "kp" or "image_url".
                    Log.d(TAG, "json exception");
                    searchFailed(activity, imageWaiting);
                } catch (IOException e) {
                    Log.d(TAG, "io exception");
                    searchFailed(activity, imageWaiting);
                } catch (RuntimeException e) {
                    // search() wraps network and JSON errors in a RuntimeException.
                    Log.d(TAG, "search exception");
                    searchFailed(activity, imageWaiting);
                }
            }
        }).start();
    }

    /** Stops the waiting image, tells the user, and lets the same text be submitted again. */
    private void searchFailed(Activity activity, ImageView imageWaiting) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is changed only on the UI thread, which is the same thread that reads
                // it in updateSearch.
                mLastSearchText = null;
                imageWaiting.setVisibility(View.GONE);
                imageWaiting.clearAnimation();
                Toast.makeText(activity, "Ошибка сети, попробуйте позже", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
