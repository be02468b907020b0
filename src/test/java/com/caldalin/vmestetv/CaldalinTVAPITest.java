/*
 * Tests four CaldalinTVAPI helpers against ServerCase's SERVER, context() and prefs(): profile
 * field lookup, a refused POST, search-text encoding and poster caching. Each test reads its
 * result back through the same context and preferences that the code under test uses.
 */
package com.caldalin.vmestetv;

import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CaldalinTVAPITest extends ServerCase {
    @Test
    public void profileParamFallsBackToEmpty() {
        // With no profile_data stored the lookup gives "". The result is also "" for a missing key
        // and for text that is not JSON, while the number 42 comes back as the string "42".
        assertEquals("", CaldalinTVAPI.getProfileParam(context(), "name"));
        prefs().edit().putString("profile_data", "{\"name\":\"Анна\",\"id\":42}").commit();
        assertEquals("Анна", CaldalinTVAPI.getProfileParam(context(), "name"));
        assertEquals("42", CaldalinTVAPI.getProfileParam(context(), "id"));
        assertEquals("", CaldalinTVAPI.getProfileParam(context(), "avatar"));
        prefs().edit().putString("profile_data", "not json").commit();
        assertEquals("", CaldalinTVAPI.getProfileParam(context(), "name"));
    }

    @Test
    public void refusedPostGivesFailure() throws Exception {
        JSONObject body = new JSONObject().put("username", "anna").put("password", "wrong");
        // A rejected login yields the body {"status":"failure"} rather than an exception.
        assertEquals("{\"status\":\"failure\"}",
                CaldalinTVAPI.postJSON(SERVER.apiUrl() + "/api/m/login/", body).toString());
    }

    @Test
    public void searchTextIsEncoded() {
        // The query holds a space, an ampersand and Cyrillic letters. Exactly one match, whose
        // title contains "&", shows that the whole text reached the server.
        JSONArray found = new CaldalinTVAPI().search(" & г").optJSONArray("data");
        assertEquals(1, found.length());
        assertEquals("Ночь & Город", found.optJSONObject(0).optString("title"));
    }

    @Test
    public void cacheFilmImageKeepsExistingPoster() throws Exception {
        String url = SERVER.apiUrl() + "/media/poster/1001.png";
        byte[] mine = {1, 2, 3};
        try (FileOutputStream out = context().openFileOutput("kp-old.png", 0)) {
            out.write(mine);
        }
        CaldalinTVAPI api = new CaldalinTVAPI();
        // An existing kp-old.png is returned as is, and its bytes {1, 2, 3} are unchanged
        // afterwards, so it was not downloaded again.
        assertEquals("kp-old.png", api.cacheFilmImage("old", url, context()));
        assertArrayEquals(mine, Files.readAllBytes(context().getFileStreamPath("kp-old.png").toPath()));
        // With no cached file, the poster is downloaded and saved as kp-new.png.
        assertEquals("kp-new.png", api.cacheFilmImage("new", url, context()));
        assertTrue(context().getFileStreamPath("kp-new.png").length() > 0);
        // For this URL no kp-none.png is created.
        api.cacheFilmImage("none", SERVER.apiUrl() + "/media/poster/0.png", context());
        assertFalse(context().getFileStreamPath("kp-none.png").exists());
    }
}
