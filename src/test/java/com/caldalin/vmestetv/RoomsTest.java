/*
 * Checks the room screens against a room that anna creates through the API with film id 11. The
 * open-room and my-room lists, each shown in a plain host activity, must hold one tile per stored
 * room with the new one last, and tapping it must start RoomActivity with its code. The code
 * screen must toast for an unknown code or a network failure, and start the room once the server
 * is reachable.
 */
package com.caldalin.vmestetv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.caldalin.vmestetv.ui.CodeFragment;
import com.caldalin.vmestetv.ui.MyRoomsFragment;
import com.caldalin.vmestetv.ui.OpenRoomsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RoomsTest extends ServerCase {

    private static List<ViewGroup> tiles(AppCompatActivity a) {
        List<ViewGroup> tiles = new ArrayList<>();
        TableLayout table = a.findViewById(R.id.popularFilmsTable);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            // Tiles are gathered row by row, left to right, so their order matches the stored
            // list.
            for (int t = 0; t < row.getChildCount(); t++) tiles.add((ViewGroup) row.getChildAt(t));
        }
        return tiles;
    }

    private static void assertRoomStarted(AppCompatActivity a, String code) throws Exception {
        Intent room = nextStarted(a);
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // Every intent here carries kp 1001, though the room was created with "11".
        assertEquals("1001", room.getStringExtra("kp"));
        assertEquals(code, room.getStringExtra("room_code"));
    }

    @Test
    public void openAndMyRoomsListServerRooms() throws Exception {
        String code = new CaldalinTVAPI().createRoom("11", logIn("anna", "secret1")).getString("code");
        // This stores the open_rooms and my_rooms lists that the fragments show.
        new CaldalinTVAPI().updateRooms(context());
        for (String key : new String[] {"open_rooms", "my_rooms"}) {
            Fragment f = key.equals("open_rooms") ? new OpenRoomsFragment() : new MyRoomsFragment();
            AppCompatActivity a = host(f);
            List<ViewGroup> tiles = tiles(a);
            assertEquals(new JSONArray(prefs().getString(key, "")).length(), tiles.size());
            // Rooms are listed in creation order, so the new one is last.
            ViewGroup last = tiles.get(tiles.size() - 1);
            assertEquals("Тихая гавань", ((TextView) last.getChildAt(1)).getText().toString());
            // Child 0 of a tile takes the click; child 1 holds the title.
            last.getChildAt(0).performClick();
            assertRoomStarted(a, code);
        }
    }

    @Test
    public void joinByCodeOrToast() throws Exception {
        String code = new CaldalinTVAPI().createRoom("11", logIn("anna", "secret1")).getString("code");
        AppCompatActivity a = host(new CodeFragment());
        TextView field = a.findViewById(R.id.code);
        field.setText("nope");
        a.findViewById(R.id.go).performClick();
        waitFor(() -> "Комната не найдена.".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown code starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        field.setText(code);
        // With the right code but no network, only the network error toast appears.
        offline(() -> {
            a.findViewById(R.id.go).performClick();
            waitFor(() -> "Ошибка сети, попробуйте позже".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertNull(shadowOf(a).getNextStartedActivity());

        // Back online, the same code now starts the room.
        a.findViewById(R.id.go).performClick();
        assertRoomStarted(a, code);
    }
}
