package com.caldalin.vmestetv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ListsTest extends ServerCase {
    /** Rows of the table as "title|title". */
    private static List<String> rows(TableLayout table) {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            StringBuilder b = new StringBuilder();
            for (int t = 0; t < row.getChildCount(); t++) {
                // Each tile is a ViewGroup whose child 1 holds the title; tiles after the first
                // are joined with "|", so a row with one tile yields just its title.
                b.append(t > 0 ? "|" : "").append(((TextView) ((ViewGroup) row.getChildAt(t)).getChildAt(1)).getText());
            }
            rows.add(b.toString());
        }
        return rows;
    }

    /** Stored titles, two to a row, as the table should show them. */
    private static List<String> storedRows(String key) throws Exception {
        // A missing key reads as "[]" and so gives no rows.
        return rowsOf(new JSONArray(prefs().getString(key, "[]")));
    }

    private static List<String> rowsOf(JSONArray list) throws Exception {
        List<String> rows = new ArrayList<>();
        // Steps by two, one row per pair: five entries A to E give "A|B", "C|D" and "E", the last
        // pair being short.
        for (int i = 0; i < list.length(); i += 2) {
            String t = list.getJSONObject(i).getString("title");
            rows.add(i + 1 < list.length() ? t + "|" + list.getJSONObject(i + 1).getString("title") : t);
        }
        return rows;
    }

    private static List<String> shown(Activity a, int destination) {
        NavController nav = Navigation.findNavController(a, R.id.nav_host_fragment_content_main);
        // Zero keeps the current destination, so the table read is the start screen's.
        if (destination != 0) nav.navigate(destination);
        // Idling runs the pending navigation and layout work on the main thread so the table is
        // built before it is read; every destination here shows its list in the same
        // popularFilmsTable.
        shadowOf(Looper.getMainLooper()).idle();
        return rows(a.findViewById(R.id.popularFilmsTable));
    }

    private static MainActivity main() throws Exception {
        logIn("anna", "secret1");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void filmsListOpensFilm() throws Exception {
        // This call stores the lists that storedRows reads back below.
        new CaldalinTVAPI().updatePopularFilms(context());
        MainActivity a = main();
        assertEquals(R.id.nav_films, Navigation.findNavController(a, R.id.nav_host_fragment_content_main)
                .getCurrentDestination().getId());
        List<String> rows = shown(a, 0);
        // Two rows means the stored films list holds three or four entries.
        assertEquals(2, rows.size());
        assertEquals(storedRows("films"), rows);
        TableLayout table = a.findViewById(R.id.popularFilmsTable);
        ((ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        // The click above hit child 0 of the first tile in the first row; it must start
        // FilmActivity carrying the kp of the first stored film.
        Intent next = nextStarted(a);
        assertEquals(FilmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new JSONArray(prefs().getString("films", "")).getJSONObject(0).getString("kp"),
                next.getStringExtra("kp"));
    }

    @Test
    public void eachCategoryShowsItsList() throws Exception {
        new CaldalinTVAPI().updatePopularFilms(context());
        MainActivity a = main();
        int[] destinations = {R.id.nav_serials, R.id.nav_mults, R.id.nav_anime};
        String[] keys = {"serials", "mults", "anime"};
        for (int i = 0; i < 3; i++) {
            List<String> expected = storedRows(keys[i]);
            // Rules out a pass where both the stored list and the table are empty.
            assertFalse(expected.isEmpty());
            assertEquals(keys[i], expected, shown(a, destinations[i]));
        }
    }

    @Test
    public void bookmarksListShowsUsersBookmarks() throws Exception {
        MainActivity a = main();
        waitFor(() -> prefs().contains("bookmarks"));
        // The expected titles come from the server's profile rather than from preferences, so the
        // table is checked against the server itself.
        JSONArray marks = new CaldalinTVAPI().myProfile(prefs().getString("user_token", null))
                .getJSONObject("profile").getJSONArray("bookmarks");
        assertTrue(marks.length() > 0);
        assertEquals(rowsOf(marks), shown(a, R.id.nav_bookmarks));
    }

    private static JSONArray entries(String... specs) throws Exception {
        JSONArray list = new JSONArray();
        for (String title : specs) {
            // Each spec gives kp "k"+spec and room_code "r"+spec; a spec starting with "-" leaves
            // the entry without a title.
            JSONObject o = new JSONObject().put("kp", "k" + title).put("room_code", "r" + title);
            list.put(title.startsWith("-") ? o : o.put("title", title));
        }
        return list;
    }

    @Test
    public void factoriesBuildRowsOfTwo() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        prefs().edit().putString("odd", entries("A", "B", "C", "D", "E").toString())
                .putString("bad", entries("A", "-B", "C", "D", "-E", "F").toString())
                .putString("empty", "[]").commit();
        for (int rooms = 0; rooms < 2; rooms++) {
            for (String key : new String[] {"odd", "bad", "empty"}) {
                ProgressBar bar = new ProgressBar(a);
                TableLayout table = new TableLayout(a);
                if (rooms == 0) FilmsFactory.showFilms(a, a, bar, new ScrollView(a), table, key);
                else RoomsFactory.showRooms(a, a, bar, new ScrollView(a), table, key);
                // Pairing follows list positions: in "bad", the pairs (A,-B), (C,D) and (-E,F)
                // give "A", "C|D" and "F", so an untitled entry drops its slot instead of pulling
                // the next entry up.
                List<String> expected = key.equals("odd") ? List.of("A|B", "C|D", "E")
                        : key.equals("bad") ? List.of("A", "C|D", "F") : List.of();
                assertEquals(key, expected, rows(table));
                // The progress bar stays visible only when FilmsFactory gets an empty list;
                // RoomsFactory hides it even then.
                assertEquals(key, key.equals("empty") && rooms == 0 ? View.VISIBLE : View.GONE, bar.getVisibility());
            }
        }
    }
}
