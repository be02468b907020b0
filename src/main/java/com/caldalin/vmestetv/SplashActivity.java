/*
 * Shows a blinking logo while a background thread decides where the app starts. The thread first
 * fetches the popular films list if the shared preferences have no films entry, then asks the
 * server about the stored user token. A valid token opens MainActivity with the token, and an
 * invalid one is reset and LoginActivity opens; in both cases site_url from the reply is saved. A
 * JSON or network failure shows a toast and closes the screen five seconds later.
 */
package com.caldalin.vmestetv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.caldalin.vmestetv.ui.login.LoginActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Стартовый экран с логотипом
 */
public class SplashActivity extends AppCompatActivity {
    private final int SPLASH_DISPLAY_TIMER = 3000; //3 sec
    private final String TAG = "VMESTETV_SPLASH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the dark theme for the whole app before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        setContentView(R.layout.activity_splash);

        //мерцание логотипа
        Animation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible - invisible
        animation.setDuration(2000); // duration - two seconds
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the logo will fade back in
        ImageView imageSplash = findViewById(R.id.imageSplash);
        imageSplash.startAnimation(animation);

        // проверка токена и переход на главный экран или на экран логина
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread because the API calls below can block and checkToken can
                // throw IOException.
                CaldalinTVAPI caldalinTVAPI = new CaldalinTVAPI();
                String user_token, site_url;
                SharedPreferences sharedPreferences = getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
                // The films list is fetched only when the key is missing, as on first launch; a
                // RuntimeException from the fetch is logged and startup goes on.
                if (!sharedPreferences.contains("films")) {
                    try {
                        caldalinTVAPI.updatePopularFilms(getApplicationContext()); //получаем список популярных фильмов
                    } catch (RuntimeException e) {
                        // Network errors arrive wrapped; the token check below reports them.
                        Log.d(TAG, "popular films not loaded");
                    }
                }

                // A missing token defaults to the marker "no", the same value written back when a
                // token is rejected, so a logged-out user still goes through checkToken.
                user_token=sharedPreferences.getString("user_token", "no");
                try {
                    JSONObject jObject = caldalinTVAPI.checkToken(user_token); //проверка токена пользователя
                    // Every reply must carry site_url; if it is absent, getString throws
                    // JSONException and the error branch runs before anything is saved.
                    site_url = jObject.getString("site_url");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("site_url",site_url);
                    editor.apply();
                    // profile_url is read only for a valid token; the second apply commits it on
                    // top of the site_url already applied.
                    if (jObject.getBoolean("valid")) { //токен валиден
                        editor.putString("profile_url",jObject.getString("profile_url"));
                        editor.apply();

                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        intent.putExtra("user_token",user_token);
                        startActivity(intent);
                        // finish removes the splash from the back stack, so Back on the next
                        // screen does not return here.
                        finish();
                    } else {
                        //токен не валиден
                        editor.putString("user_token","no");
                        // Writing the marker makes the next launch treat the user as logged out
                        // until a new token is stored.
                        editor.apply();
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Ошибка сети, попробуйте позже", Toast.LENGTH_SHORT).show();
                            // A one-shot Timer closes the screen after 5000 ms; cancelling it
                            // inside the task ends the timer's thread after its single run.
                            final Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    finish();
                                    t.cancel();
                                }
                            }, 5000); //закрываем экран через 5 секунд
                        }
                    });
                } catch (IOException e) {
                    // Handled the same way as the JSON error: a toast, then the screen closes
                    // after five seconds.
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Ошибка сети, попробуйте позже", Toast.LENGTH_SHORT).show();
                            final Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    finish();
                                    t.cancel();
                                }
                            }, 5000); //закрываем экран через 5 секунд
                        }
                    });
                }
            }
        }).start();
    }
}
