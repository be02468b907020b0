package com.caldalin.vmestetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;

/**
 * Base of the tests: the stand-in server runs once per JVM, and the app points at it through the
 * vmestetv.api_server property before CaldalinTVAPI is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    protected static final StandInServer SERVER = StandInServer.start(0);

    /** Uncaught errors of the app's threads: on a phone each one would end the app. */
    private static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();

    static {
        System.setProperty("vmestetv.api_server", SERVER.apiUrl());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e));
    }

    @After
    public void appDidNotCrash() {
        List<Throwable> crashes = new ArrayList<>(CRASHES);
        CRASHES.clear();
        assertEquals("uncaught " + crashes, 0, crashes.size());
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the steps with the API out of reach, as on a phone without network. */
    protected static void offline(Step steps) throws Exception {
        Field server = CaldalinTVAPI.class.getDeclaredField("API_SERVER");
        server.setAccessible(true);
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        server.set(null, "https://localhost:" + closedPort);
        try {
            steps.run();
        } finally {
            server.set(null, SERVER.apiUrl());
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
    }

    /** Logs in through the app's own API call and stores the token as LoginActivity does. */
    protected static String logIn(String login, String password) throws JSONException {
        String token = new CaldalinTVAPI().login(login, password).getString("user_token");
        prefs().edit().putString("user_token", token).commit();
        return token;
    }

    /** Runs the main looper until the condition holds: the app's work runs on its own threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Shows the fragment in a plain activity of the app's theme, as the drawer's host would. */
    protected static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return a;
    }

    /** Waits for the next activity that the given one starts. */
    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
