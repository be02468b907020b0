/*
 * Main screen: it forces dark mode, wires the toolbar and drawer to the navigation controller, and
 * treats ten destinations as top level. Creating the options menu also fills the drawer header:
 * the profile link from "profile_url", the cached username, and the avatar from the private file
 * "avatar.png". It then starts a profile refresh with CaldalinTVAPI that writes profile fields to
 * the "vmestetv" preferences, replaces the avatar file, and refreshes the bookmarks, rooms and
 * popular-film lists. The exit action overwrites the stored token, opens LoginActivity and closes
 * this screen.
 */
package com.caldalin.vmestetv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.caldalin.vmestetv.databinding.ActivityMainBinding;
import com.caldalin.vmestetv.ui.login.LoginActivity;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private AppBarConfiguration mAppBarConfiguration;
    private ActivityMainBinding binding;
    private String TAG = "VMESTETV_MAIN";
    /**
     * Read once in onCreate, with null when no token is stored. The profile refresh sends whatever
     * value was read then.
     */
    private String user_token;
    private NavController navController;
    private TextView textSiteUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied on every creation, whatever the system theme setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        SharedPreferences sharedPref = getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        user_token = sharedPref.getString("user_token", null);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        textSiteUrl = findViewById(R.id.textSiteUrl);

        setSupportActionBar(binding.appBarMain.toolbar);

        DrawerLayout drawer = binding.drawerLayout;
        NavigationView navigationView = binding.navView;
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.

        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_films, R.id.nav_serials,
                R.id.nav_anime, R.id.nav_mults, R.id.nav_bookmarks, R.id.nav_code, R.id.nav_open_rooms, R.id.nav_my_rooms, R.id.nav_search)
                .setOpenableLayout(drawer)
                .build();
        // The id must name the navigation host in the inflated layout, or the lookup throws.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        // The top-level destinations listed above show the drawer icon instead of an Up arrow.
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getMenuInflater().inflate(R.menu.main, menu);

        SharedPreferences sharedPref = getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        TextView textSiteUrl = findViewById(R.id.textSiteUrl);
        String siteUrl = sharedPref.getString("profile_url", "");
        textSiteUrl.setText(Html.fromHtml("<a href='"+siteUrl+"'>"+siteUrl.replace("https://", "")+"</a>"));
        textSiteUrl.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs each time the options menu is created, and each run starts both header threads
        // again.
        updateUserData();
        NavigationMenuItemView navVersion = findViewById(R.id.nav_version);
        // The lookup can return null, and the version title is then simply not set.
        if (navVersion != null) {
            navVersion.setTitle("v"+CaldalinTVAPI.VERSION);
        }

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        // Falls back to the default Up handling when the navigation controller has nothing to
        // navigate up to.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_exit) {
            SharedPreferences sharedPref = getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The token is overwritten with a fixed value rather than removed. finish keeps Back
            // from returning to this screen after login opens.
            editor.putString("user_token", "no");
            editor.apply();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            // Only shows a placeholder message, then continues to the superclass like any other
            // item.
            Toast.makeText(getApplicationContext(), "Тут будет панель с настройками",Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * First shows the cached username. Two independent threads then start: one loads the cached
     * avatar file, the other refreshes the profile from the network. Neither waits for the other,
     * so whichever posts last sets the avatar.
     */
    private void updateUserData() {
        TextView textUsername = findViewById(R.id.textUsername);
        ImageView imageAvatar = findViewById(R.id.imageAvatar);
        SharedPreferences sharedPref = getSharedPreferences("vmestetv", Context.MODE_PRIVATE);

        String username = sharedPref.getString("username", "");
        textUsername.setText(username);

        Thread thread_avatar = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is = openFileInput("avatar.png");
                    final Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    // decodeStream returns null when the file content is not a decodable image.
                    // The view is then left alone.
                    if (bmp == null) {
                        Log.d(TAG, "avatar is null");
                        return;
                    }
                    ImageView avatarView = findViewById(R.id.imageAvatar);
                    if (avatarView == null) {
                        SentryLogcatAdapter.e(TAG, "imageAvatar is null");
                        return;
                    }
                    avatarView.post(new Runnable() {
                        @Override
                        public void run() {
                            avatarView.setImageBitmap(bmp);
                        }
                    });
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "updateUserData avatar not found, loading");
                } catch (IOException e) {
                    Log.d(TAG, "updateUserData io exception");
                }
            }
        });
        thread_avatar.start();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CaldalinTVAPI caldalinTVAPI = new CaldalinTVAPI();
                try {
                    // The response must hold a "profile" object with "last_app_version",
                    // "last_app_url", "name", "bookmarks" and "avatar". All reads come before
                    // apply, so one missing key saves none of these edits.
                    JSONObject caldalinTVAPIResult = caldalinTVAPI.myProfile(user_token);
                    JSONObject profile = caldalinTVAPIResult.getJSONObject("profile");
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("profile_data", profile.toString());
                    editor.putString("last_app_version", profile.getString("last_app_version"));
                    editor.putString("last_app_url", profile.getString("last_app_url"));
                    editor.putString("username", profile.getString("name"));
                    // getString on an array value stores its JSON text, which FilmActivity later
                    // parses back into a JSONArray.
                    editor.putString("bookmarks", profile.getString("bookmarks"));
                    editor.apply();

                    String avatarUrl = profile.getString("avatar");
                    String username = profile.getString("name");
                    // A default bitmap, decoded from the bundled avatar drawable, is passed to
                    // getImage alongside the URL.
                    Bitmap avatarBitmap = caldalinTVAPI.getImage(avatarUrl, BitmapFactory.decodeResource(getResources(), R.drawable.ava));
                    // Center-crops and scales the bitmap to 200 by 200 pixels before it is shown
                    // and saved.
                    Bitmap bmp = ThumbnailUtils.extractThumbnail(avatarBitmap, 200, 200);
                    imageAvatar.post(new Runnable() {
                        @Override
                        public void run() {
                            textUsername.setText(username);
                            imageAvatar.setImageBitmap(bmp);
                        }
                    });
                    // Replaces the file that the cached-avatar thread reads the next time the
                    // header refreshes.
                    FileOutputStream os = openFileOutput("avatar.png", Context.MODE_PRIVATE);
                    // PNG is lossless, so the quality value of 90 is ignored.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, os);
                    os.close();

                    // These three updates run one after another on this thread. An exception in
                    // any of them skips the ones after it.
                    caldalinTVAPI.saveFilms(getApplicationContext(), profile.getJSONArray("bookmarks"), "bookmarks");
                    caldalinTVAPI.updateRooms(getApplicationContext(), user_token);
                    caldalinTVAPI.updatePopularFilms(getApplicationContext());
                }
                catch (JSONException e) {
                    Log.d(TAG, "profile not loaded yet");
                }
                catch (MalformedURLException e) {
                    // Must come before the IOException clause, since MalformedURLException is a
                    // subclass of it. Because it is thrown from a catch clause, the
                    // RuntimeException handler below does not see it, so it ends the thread
                    // uncaught.
                    throw new RuntimeException(e);
                }
                catch (IOException e) {
                    Log.d(TAG, "profile refresh io exception");
                }
                catch (RuntimeException e) {
                    // myProfile and the list updates wrap network errors in a RuntimeException.
                    Log.d(TAG, "profile not loaded " + e);
                }
            }
        });
        thread.start();
    }

}
