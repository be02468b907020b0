package com.caldalin.vmestetv;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.caldalin.vmestetv.ui.login.LoginActivity;
import com.google.android.material.internal.NavigationMenuItemView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerCase {
    @Test
    @Config(qualifiers = "h1000dp-night")
    public void mainScreenRefreshesProfileAndLogsOut() throws Exception {
        logIn("anna", "secret1");
        prefs().edit().putString("profile_url", SERVER.apiUrl() + "/profile/anna/").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These compare R constants with lookups by name under the qualifiers set above.
        assertEquals(R.layout.activity_main, a.getResources().getIdentifier("activity_main", "layout", a.getPackageName()));
        assertEquals(R.id.nav_host_fragment_content_main,
                a.getResources().getIdentifier("nav_host_fragment_content_main", "id", a.getPackageName()));
        assertEquals(R.navigation.mobile_navigation,
                a.getResources().getIdentifier("mobile_navigation", "navigation", a.getPackageName()));
        TextView name = a.findViewById(R.id.textUsername);
        // The name appears only after the background profile fetch, hence the wait.
        waitFor(() -> "Анна".equals(name.getText().toString()));
        waitFor(() -> prefs().contains("anime") && prefs().contains("open_rooms"));
        assertEquals("Анна", prefs().getString("username", null));
        assertEquals(SERVER.apiUrl().replace("https://", "") + "/profile/anna/",
                ((TextView) a.findViewById(R.id.textSiteUrl)).getText().toString());
        NavigationMenuItemView version = a.findViewById(R.id.nav_version);
        assertEquals("v0.1.39", ((TextView) version.findViewById(
                com.google.android.material.R.id.design_menu_item_text)).getText().toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals("Тут будет панель с настройками", ShadowToast.getTextOfLatestToast());
        // Exit stores "no" as the token, opens LoginActivity and finishes the main screen.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        Intent next = nextStarted(a);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("no", prefs().getString("user_token", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void mainScreenWithoutNetworkKeepsRunning() throws Exception {
        logIn("anna", "secret1");
        // offline points the API at a closed local port while the screen is built, and the sleep
        // gives its failing requests time to end.
        offline(() -> {
            Robolectric.buildActivity(MainActivity.class).setup();
            Thread.sleep(500);
        });
        // A failed profile fetch stores no profile data.
        assertFalse(prefs().contains("profile_data"));
    }
}
