/*
 * Drives FilmActivity under Robolectric against the test server. open starts the activity with a
 * kp id and a title; text and star read a field and the bookmark icon. waitFor polls until
 * background loads have finished. The first test walks the online path: details, bookmark
 * toggling, the site link, room creation and up navigation. The second seeds preferences to cover
 * cached, fetched and offline films.
 */
package com.caldalin.vmestetv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class FilmActivityTest extends ServerCase {

    private static FilmActivity open(String kp) {
        Intent i = new Intent(context(), FilmActivity.class).putExtra("kp", kp).putExtra("title", "T");
        // setup() takes the activity through create, start and resume, so its loads have already
        // begun when open returns.
        return Robolectric.buildActivity(FilmActivity.class, i).setup().get();
    }

    private static String text(FilmActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int star(FilmActivity a) {
        ImageButton b = a.findViewById(R.id.bookmark);
        // getCreatedFromResId gives the drawable resource the button currently shows, for example
        // R.drawable.baseline_star_24 for a bookmarked film.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailsBookmarkRoomAndUp() throws Exception {
        String token = logIn("anna", "secret1");
        FilmActivity a = open("1002");
        waitFor(() -> text(a, R.id.year).equals("2021"));
        assertEquals("Россия", text(a, R.id.country));
        assertEquals("Рейтинг кинопоиска 6.8", text(a, R.id.rating));
        waitFor(() -> ((ImageView) a.findViewById(R.id.filmPoster)).getDrawable() != null);

        // The server's current state is read first so the loop works from either state. The first
        // click sets the opposite of before and the second sets it back. For example, before=false
        // expects marked true, then false.
        boolean before = new CaldalinTVAPI().myProfile(token).toString().contains("\"1002\"");
        for (boolean marked : new boolean[] {!before, before}) {
            // The key is removed before each click so that waitFor can tell when the click's
            // result has been stored.
            prefs().edit().remove("bookmarks").commit();
            a.findViewById(R.id.bookmark).performClick();
            waitFor(() -> prefs().contains("bookmarks"));
            assertEquals(marked, prefs().getString("bookmarks", "").contains("\"1002\""));
        }
        assertEquals(R.drawable.baseline_star_outline_24, star(a));

        a.findViewById(R.id.openOnSite).performClick();
        Intent site = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Opening on the site starts an ACTION_VIEW intent whose URL is built from the server
        // address and the kp id.
        assertEquals(SERVER.apiUrl() + "/film/1002/", site.getDataString());

        a.findViewById(R.id.createRoom).performClick();
        Intent room = nextStarted(a);
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("1002", room.getStringExtra("kp"));
        // kp_id is sent separately from kp and here differs from it.
        assertEquals("12", room.getStringExtra("kp_id"));

        // Choosing the home item starts MainActivity.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void cacheAndStoredBookmarks() throws Exception {
        logIn("anna", "secret1");
        // A cached entry with "url" is shown at once, without a request.
        prefs().edit().putString("kp-info-1003", "{\"url\":\"u\",\"year\":\"1999\",\"country\":\"c\",\"genre\":\"g\","
                + "\"actors\":\"a\",\"kp_rating\":\"5\",\"description\":\"d\",\"pk\":13}")
                // A list copy without "url" is fetched; the stored bookmarks list sets the star.
                .putString("kp-info-1001", "{\"kp\":\"1001\",\"title\":\"t\"}")
                .putString("bookmarks", "[{\"kp\":\"1001\"}]").commit();
        // No poster file is cached for 1003: the poster stays empty.
        FilmActivity cached = open("1003");
        // Read straight after open, with no waitFor: a cached entry with "url" is shown
        // synchronously.
        assertEquals("1999", text(cached, R.id.year));
        // 1003 is not in the stored bookmarks list, so its star is the outline.
        assertEquals(R.drawable.baseline_star_outline_24, star(cached));

        FilmActivity fetched = open("1001");
        // The filled star is already set from stored bookmarks, while the year still has to wait
        // for the fetch.
        assertEquals(R.drawable.baseline_star_24, star(fetched));
        waitFor(() -> text(fetched, R.id.year).equals("2019"));

        offline(() -> {
            FilmActivity offline = open("2001");
            // A fixed pause, because no field is expected to change that waitFor could poll. The
            // year stays empty when the server cannot be reached.
            Thread.sleep(500);
            assertEquals("", text(offline, R.id.year));
        });
    }
}
