/*
 * Runs the login screen. Input is validated on the main thread, the request is sent on a new
 * background thread, and control then returns to the main thread. There the form is either
 * restored with a failure toast, or the token is saved and MainActivity starts. Both buttons share
 * showLoading and onLoginResult, so the two paths differ only in their checks and in which login
 * overload they call. Worker threads read none of the views found in onCreate and reach the UI
 * only through runOnUiThread.
 */
package com.caldalin.vmestetv.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.caldalin.vmestetv.CaldalinTVAPI;
import com.caldalin.vmestetv.MainActivity;
import com.caldalin.vmestetv.R;

import org.json.JSONObject;

/**
 * Login screen: by login and password, or by a one-time code. A successful login stores
 * user_token and opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * The tag for the Log.d messages written by the worker threads.
     */
    private final String TAG = "VMESTETV_LOGIN";

    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText codeEditText;
    private Button loginButton;
    private Button loginByCodeButton;
    private ProgressBar loadingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);
        codeEditText = findViewById(R.id.code);
        loginButton = findViewById(R.id.login);
        loginByCodeButton = findViewById(R.id.loginByCode);
        loadingProgressBar = findViewById(R.id.loading);

        // вход по логину и паролю
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login is trimmed but the password is not, so spaces in a password are sent
                // exactly as typed.
                final String login = usernameEditText.getText().toString().trim();
                final String password = passwordEditText.getText().toString();
                // Both empty checks run before showLoading, so a rejected form never disables the
                // buttons.
                if (login.isEmpty()) {
                    usernameEditText.setError(getString(R.string.invalid_username));
                    return;
                }
                if (password.isEmpty()) {
                    passwordEditText.setError(getString(R.string.invalid_password));
                    return;
                }
                showLoading();
                // The request runs off the main thread because Android does not allow network work
                // on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Any RuntimeException becomes null here, and onLoginResult handles null
                        // the same way as a refused login.
                        JSONObject result;
                        try {
                            result = new CaldalinTVAPI().login(login, password);
                        } catch (RuntimeException e) {
                            // login wraps network and JSON errors in a RuntimeException.
                            Log.d(TAG, "login error " + e);
                            result = null;
                        }
                        // Called from the worker thread. onLoginResult moves to the UI thread
                        // itself.
                        onLoginResult(result);
                    }
                }).start();
            }
        });

        // вход по одноразовому коду
        loginByCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is trimmed, so spaces pasted around it are not sent.
                final String code = codeEditText.getText().toString().trim();
                if (code.isEmpty()) {
                    // The one-time code takes the place of the password.
                    codeEditText.setError(getString(R.string.invalid_password));
                    return;
                }
                showLoading();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result;
                        try {
                            // This is the one-argument login overload, which takes only the code.
                            result = new CaldalinTVAPI().login(code);
                        } catch (RuntimeException e) {
                            Log.d(TAG, "login by code error " + e);
                            result = null;
                        }
                        onLoginResult(result);
                    }
                }).start();
            }
        });
    }

    /**
     * The buttons stay disabled while a request runs, so a second tap sends nothing.
     */
    private void showLoading() {
        // Only the failure branch of onLoginResult re-enables the buttons. On success the activity
        // finishes instead.
        loadingProgressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
        loginByCodeButton.setEnabled(false);
    }

    /**
     * Called on the worker thread with the server's reply, or null after a network error.
     */
    private void onLoginResult(final JSONObject result) {
        // final so the Runnable below can capture it. null stands for any kind of failure.
        final String user_token;
        // Success needs a non-null reply, a status exactly equal to "success" and a user_token
        // key. For example, {"status":"success"} with no token counts as a failure. optString
        // gives "" for a missing status, and "" never equals "success".
        if (result != null && "success".equals(result.optString("status")) && result.has("user_token")) {
            user_token = result.optString("user_token");
        } else {
            user_token = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user_token == null) {
                    loadingProgressBar.setVisibility(View.GONE);
                    loginButton.setEnabled(true);
                    loginByCodeButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The token is stored under "user_token" in the private preferences file
                // "vmestetv".
                SharedPreferences sharedPreferences = getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("user_token", user_token);
                // apply updates the in-memory preferences at once and writes them to disk
                // asynchronously.
                editor.apply();

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // The same token also travels to MainActivity as an intent extra.
                intent.putExtra("user_token", user_token);
                startActivity(intent);
                // Back from the main screen must not return to the login form.
                finish();
            }
        });
    }
}
