package com.caldalin.vmestetv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.caldalin.vmestetv.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerCase {
    private LoginActivity form(String user, String password, String code) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.code)).setText(code);
        return a;
    }

    private void assertLoggedIn(LoginActivity a, int button) throws Exception {
        a.findViewById(button).performClick();
        Intent next = nextStarted(a);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String token = prefs().getString("user_token", "no");
        // The intent must carry the token saved to preferences; the default "no" makes a missing
        // token fail here and in checkToken.
        assertEquals(token, next.getStringExtra("user_token"));
        assertTrue(new CaldalinTVAPI().checkToken(token).getBoolean("valid"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void logInByPasswordAndByCode() throws Exception {
        assertLoggedIn(form("anna", "secret1", ""), R.id.login);
        // Clearing the token makes the second check prove that the code login stored its own.
        prefs().edit().clear().commit();
        assertLoggedIn(form("", "", "654321"), R.id.loginByCode);
    }

    @Test
    public void refusedOrEmptyLoginStaysOnForm() throws Exception {
        LoginActivity a = form("anna", "wrong", "");
        a.findViewById(R.id.login).performClick();
        // Read right after the click, before the server answers: the form shows loading and locks
        // the other button.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading).getVisibility());
        assertFalse(a.findViewById(R.id.loginByCode).isEnabled());
        String failed = a.getString(R.string.login_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        assertTrue(a.findViewById(R.id.login).isEnabled());
        assertFalse(prefs().contains("user_token"));

        String[][] cases = {{"", "secret1", ""}, {"anna", "", ""}, {"anna", "secret1", ""}};
        int[] fields = {R.id.username, R.id.password, R.id.code};
        // The third case sends an empty code through loginByCode, and its error uses the same
        // invalid_password text as an empty password.
        int[] errors = {R.string.invalid_username, R.string.invalid_password, R.string.invalid_password};
        for (int i = 0; i < 3; i++) {
            a = form(cases[i][0], cases[i][1], cases[i][2]);
            a.findViewById(i < 2 ? R.id.login : R.id.loginByCode).performClick();
            assertEquals(a.getString(errors[i]), ((EditText) a.findViewById(fields[i])).getError());
            assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
            // The pause and an idle pass give any background work time to start an activity, so
            // null below means nothing was started, not merely not yet.
            Thread.sleep(200);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }
}
