/*
 * Shows one film, identified by the "kp" extra, and lets the user bookmark it or open a room for
 * it. Film details come from the "vmestetv" preferences under "kp-info-" + kp. If that entry has
 * no "url", they are fetched with CaldalinTVAPI.getFilmInfo on a worker thread and applied on the
 * UI thread. In both cases updateFilmInfo fills the views and sets kp_id, which the create-room
 * button forwards. The bookmark star starts from the stored "bookmarks" array; a tap flips it at
 * once and sends setBookmark on a worker thread, which stores the returned list. The Up action
 * opens MainActivity for a result and closes this screen when RESULT_OK comes back.
 */
package com.caldalin.vmestetv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilmActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused for every create-room tap, so each tap overwrites the
     * same extras before the start.
     */
    private Intent roomIntent;
    private String TAG = "VMESTETV_FILM";
    /**
     * Film key from the launching intent. It is the lookup key for the cached info, the poster
     * file name and the bookmark match.
     */
    private String kp;
    /**
     * Decimal string of the film's "pk" value. It stays null until updateFilmInfo has run, so a
     * create-room tap before then forwards a null "kp_id".
     */
    private String kp_id;
    private String title;
    /**
     * Registered in onCreate because an Activity Result launcher must be registered before the
     * activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> mUpLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film);

        Intent intent = getIntent();
        // May be null when the extra is absent. The bookmark match below uses Objects.equals, so a
        // null key is compared without throwing.
        kp = intent.getStringExtra("kp");
        title = intent.getStringExtra("title");
        Log.i(TAG, "KP="+kp);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        mUpLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK closes this screen; any other result code leaves it open
                    // under the user.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        finish();
                    }
                }
            });

        final ImageButton bookmarkButton = findViewById(R.id.bookmark);

        SharedPreferences sharedPref = this.getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        String user_token = sharedPref.getString("user_token", "");
        // A one-element array stands in for a mutable flag, because locals captured by the
        // anonymous click listener must be effectively final.
        final boolean[] is_bookmark = {false};
        try {
            // A missing key falls back to "[]", which means no bookmarks. Each element needs a
            // "kp" string; otherwise getString throws, and onCreate rethrows it as a
            // RuntimeException.
            JSONArray bookmarks = new JSONArray(sharedPref.getString("bookmarks", "[]"));
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                // Stops at the first entry whose "kp" matches, and marks the star as filled and
                // yellow.
                if (Objects.equals(kp, bookmark.getString("kp"))) {
                    bookmarkButton.setImageResource(R.drawable.baseline_star_24);
                    bookmarkButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.yellow));
                    is_bookmark[0] = true;
                    break;
                }
            }
            // "{}" stands for no cached entry. Presence of "url" is the only test that the cached
            // info is complete enough to show.
            JSONObject kp_film = new JSONObject(sharedPref.getString("kp-info-"+kp, "{}"));
            if (! kp_film.has("url")) {
                // The network call must not run on the main thread. Its result goes back through
                // runOnUiThread, because updateFilmInfo touches views.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CaldalinTVAPI caldalinTVAPI = new CaldalinTVAPI();
                        final JSONObject film;
                        try {
                            film = caldalinTVAPI.getFilmInfo(getApplicationContext(), kp);
                        } catch (RuntimeException e) {
                            // getFilmInfo wraps network errors in a RuntimeException.
                            Log.e(TAG, "film info not loaded " + e);
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A reply that lacks any field read by updateFilmInfo throws
                                    // JSONException here and is rethrown on the UI thread.
                                    updateFilmInfo(film);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }
                });
                thread.start();
            }
            else {
                // Cached path: the views are filled synchronously during onCreate, with no network
                // request.
                updateFilmInfo(kp_film);
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }

        roomIntent = new Intent(this, RoomActivity.class);
        Button createRoom = findViewById(R.id.createRoom);
        createRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "kp_id to room "+ kp_id);
                // The three extras are read by RoomActivity. kp_id is whatever updateFilmInfo last
                // set.
                roomIntent.putExtra("kp", kp);
                roomIntent.putExtra("kp_id", kp_id);
                roomIntent.putExtra("title", title);
                startActivity(roomIntent);
            }
        });


        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Icon and flag change before the request is sent. The worker thread below only
                // replaces the stored bookmarks list when the server answers.
                if (is_bookmark[0]) {
                    bookmarkButton.setImageResource(R.drawable.baseline_star_outline_24);
                    bookmarkButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    is_bookmark[0] = false;
                }
                else {
                    bookmarkButton.setImageResource(R.drawable.baseline_star_24);
                    bookmarkButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.yellow));
                    is_bookmark[0] = true;
                }
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CaldalinTVAPI caldalinTVAPI = new CaldalinTVAPI();
                        try {
                            // A null result leaves the stored list unchanged. getString on an
                            // array value yields its JSON text, which the bookmark check above
                            // parses back with new JSONArray.
                            JSONObject result = caldalinTVAPI.setBookmark(kp, user_token);
                            if (result != null) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("bookmarks", result.getString("bookmarks"));
                                editor.apply();
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Must run on the UI thread. Reads "url", "year", "country", "genre", "actors", "kp_rating",
     * "description" and the integer "pk" in that order. A missing key throws at that step, leaving
     * the fields set before it in place.
     */
    public void updateFilmInfo(JSONObject kp_film) throws JSONException {
        final ImageView filmPoster = findViewById(R.id.filmPoster);
        TextView titleText = findViewById(R.id.title);
        TextView yearText = findViewById(R.id.year);
        TextView countryText = findViewById(R.id.country);
        TextView genreText = findViewById(R.id.genre);
        TextView actorsText = findViewById(R.id.actors);
        TextView kpRatingText = findViewById(R.id.rating);
        TextView descriptionText = findViewById(R.id.description);
        final String url_on_site = kp_film.getString("url");

        titleText.setText(title);
        yearText.setText(kp_film.getString("year"));
        countryText.setText(kp_film.getString("country"));
        genreText.setText(kp_film.getString("genre"));
        actorsText.setText(kp_film.getString("actors"));
        // Prefixes the rating value with a fixed label.
        kpRatingText.setText("Рейтинг кинопоиска "+kp_film.getString("kp_rating"));
        // The description is HTML markup, rendered as styled text rather than shown as raw tags.
        descriptionText.setText(Html.fromHtml(kp_film.getString("description")));
        // For example, "pk" 123 becomes kp_id "123". A non-numeric "pk" throws JSONException.
        kp_id = Integer.toString(kp_film.getInt("pk"));
        Log.d(TAG, "kp_id="+kp_id);

        Button openOnSite = findViewById(R.id.openOnSite);
        openOnSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW lets the system pick an app that can handle the parsed URL.
                Intent openSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_on_site));
                startActivity(openSiteIntent);
            }
        });

        // The poster is read from the private file "kp-" + kp + ".png" off the main thread and
        // posted to the view. A missing file is logged and leaves the poster empty.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, kp "301" reads the private file "kp-301.png".
                String filename = "kp-"+kp+".png";
                try {
                    InputStream is = openFileInput(filename);
                    // decodeStream returns null for data it cannot decode, and
                    // setImageBitmap(null) then leaves the poster empty.
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    // post runs the update on the UI thread, because this worker thread may not
                    // touch the view.
                    filmPoster.post(new Runnable() {
                        @Override
                        public void run() {
                            filmPoster.setImageBitmap(bmp);
                        }
                    });
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "poster not cached " + filename);
                } catch (IOException e) {
                    Log.e(TAG, "poster not read " + filename);
                }
            }
        });
        thread.start();

    }



    /**
     * Every menu item, the Up arrow included, starts MainActivity for a result. The method returns
     * true, so no item reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent upIntent = new Intent(getApplicationContext(), MainActivity.class);
        mUpLauncher.launch(upIntent);
        return true;
    }
}
