/*
 * Exercises SearchFragment in a plain host activity: a query runs off the main thread, fills the
 * results list with one row per film and stores the reply under last_search, from which a new
 * fragment restores its list. The tests cover repeating a query, reopening the screen and opening
 * a film, the description cap and an empty reply. They also cover a network failure followed by a
 * retry, and the fragment being removed while a search runs.
 */
package com.caldalin.vmestetv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.caldalin.vmestetv.ui.SearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends ServerCase {

    /** Text line j (title, country, genre, description) of result row i. */
    private static String cell(LinearLayout list, int i, int j) {
        // Child 1 of a result row is the group of text lines.
        ViewGroup info = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
        return ((TextView) info.getChildAt(j)).getText().toString();
    }

    @Test
    public void searchRepeatReopenAndOpenFilm() throws Exception {
        AppCompatActivity a = host(new SearchFragment());
        SearchView search = a.findViewById(R.id.searchView);
        LinearLayout list = a.findViewById(R.id.searchResults);
        search.setQuery("гавань", true);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Тихая гавань", cell(list, 0, 0));
        // A new request would clear the list and show the waiting image at once.
        search.setQuery("гавань", true);
        assertEquals(1, list.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.imageWaiting).getVisibility());

        // The new fragment rebuilds its list from the last_search stored by the first.
        AppCompatActivity reopened = host(new SearchFragment());
        LinearLayout restored = reopened.findViewById(R.id.searchResults);
        assertEquals("Тихая гавань", cell(restored, 0, 0));
        ((ViewGroup) restored.getChildAt(0)).getChildAt(0).performClick();
        Intent film = nextStarted(reopened);
        assertEquals(FilmActivity.class.getName(), film.getComponent().getClassName());
        assertEquals("1001", film.getStringExtra("kp"));
    }

    @Test
    public void descriptionCapAndNoMatch() throws Exception {
        String d160 = "д".repeat(160);
        // Two stored films whose descriptions are 160 and 161 characters long.
        prefs().edit().putString("last_search", "{\"data\":[{\"kp\":\"1\",\"title\":\"a\",\"country\":\"c\",\"genre\":\"g\","
                + "\"description\":\"" + d160 + "\"},{\"kp\":\"2\",\"title\":\"b\",\"country\":\"c\",\"genre\":\"g\","
                + "\"description\":\"" + d160 + "е\"}]}").commit();
        AppCompatActivity a = host(new SearchFragment());
        SearchView search = a.findViewById(R.id.searchView);
        LinearLayout list = a.findViewById(R.id.searchResults);
        View waiting = a.findViewById(R.id.imageWaiting);
        assertEquals(d160, cell(list, 0, 3));
        // 160 characters are shown whole; 161 are cut to the first 160 plus "...", so the cap is
        // 160.
        assertEquals(d160 + "...", cell(list, 1, 3));

        search.setQuery("zzz", true);
        // A new query hides the old rows and shows the waiting image at once.
        assertEquals(View.VISIBLE, waiting.getVisibility());
        assertEquals(0, list.getChildCount());
        waitFor(() -> waiting.getVisibility() == View.GONE);
        assertEquals(0, list.getChildCount());
        // An empty reply is still stored, replacing the two films above.
        assertEquals("{\"data\":[]}", prefs().getString("last_search", ""));
    }

    @Test
    public void failedSearchRetriesAndLeavingMidSearch() throws Exception {
        SearchFragment fragment = new SearchFragment();
        AppCompatActivity a = host(fragment);
        SearchView search = a.findViewById(R.id.searchView);
        LinearLayout list = a.findViewById(R.id.searchResults);
        View waiting = a.findViewById(R.id.imageWaiting);
        offline(() -> {
            search.setQuery("гавань", true);
            waitFor(() -> waiting.getVisibility() == View.GONE);
        });
        assertEquals("Ошибка сети, попробуйте позже", ShadowToast.getTextOfLatestToast());
        // After a failure the same query runs again, unlike the repeat in the first test.
        search.setQuery("гавань", true);
        waitFor(() -> list.getChildCount() == 1);

        // The user leaves while the next search still runs.
        prefs().edit().remove("last_search").commit();
        search.setQuery("город", true);
        // The fragment goes before the reply arrives; the base class's uncaught-error check fails
        // the test if finishing the search then throws.
        a.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        waitFor(() -> prefs().contains("last_search"));
        // The sleep and idle pass let any callback the search posted run after the removal.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
