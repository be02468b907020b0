package com.caldalin.vmestetv;

import static org.junit.Assert.*;

import android.content.Intent;

import com.caldalin.vmestetv.ui.login.LoginActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends ServerCase {
    private Intent start() throws InterruptedException {
        return nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void knownTokenDownloadsListsAndOpensMain() throws Exception {
        String token = logIn("anna", "secret1");
        Intent next = start();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, next.getStringExtra("user_token"));
        assertEquals(SERVER.apiUrl(), prefs().getString("site_url", null));
        assertEquals(SERVER.apiUrl() + "/profile/anna/", prefs().getString("profile_url", null));
        assertEquals(3, new JSONArray(prefs().getString("films", "[]")).length());
        assertEquals(2, new JSONArray(prefs().getString("anime", "[]")).length());
    }

    @Test
    public void unknownTokenStoresNoAndOpensLogin() throws Exception {
        prefs().edit().putString("user_token", "bogus").putString("films", "[]").commit();
        Intent next = start();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("no", prefs().getString("user_token", null));
        assertEquals("[]", prefs().getString("films", null));
        assertEquals(SERVER.apiUrl(), prefs().getString("site_url", null));
    }

    @Test
    public void firstStartWithoutNetworkShowsToast() throws Exception {
        offline(() -> {
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitFor(() -> "Ошибка сети, попробуйте позже".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(prefs().contains("films"));
    }
}
