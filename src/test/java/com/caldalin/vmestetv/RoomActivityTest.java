/*
 * Runs watch rooms end to end through RoomActivity: the author creates a room for a film, and
 * viewers join either as a second activity in the same app or as bare WebSocket clients that send
 * the join command themselves. Helpers read the users list, the chat lines and the shadowed
 * WebView, and the tests poll them through waitFor. They check that users, chat messages and
 * player commands pass between viewers, that an unknown room loads nothing, that md5 pads its hex,
 * and how colours and leaving show in the author's list.
 */
package com.caldalin.vmestetv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class RoomActivityTest extends ServerCase {

    private static ActivityController<RoomActivity> start(String extra, String value) {
        // Every room here is started for kp 1001, with either kp_id to create a room or room_code
        // to join one.
        Intent i = new Intent(context(), RoomActivity.class).putExtra("kp", "1001").putExtra(extra, value);
        return Robolectric.buildActivity(RoomActivity.class, i).setup();
    }

    private static ViewGroup users(RoomActivity a) {
        return a.findViewById(R.id.usersList);
    }

    private static ViewGroup chat(RoomActivity a) {
        return a.findViewById(R.id.chat);
    }

    /** Name view of users row i. */
    private static TextView user(RoomActivity a, int i) {
        // Child 1 of a users row is its name view.
        return (TextView) ((ViewGroup) users(a).getChildAt(i)).getChildAt(1);
    }

    /** Text of chat line i; line 0 carries the room code. */
    private static String line(RoomActivity a, int i) {
        // Child 1 of a chat row is a group whose child 1 holds the message text.
        ViewGroup text = (ViewGroup) ((ViewGroup) chat(a).getChildAt(i)).getChildAt(1);
        return ((TextView) text.getChildAt(1)).getText().toString();
    }

    private static ShadowWebView web(RoomActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.browser));
    }

    private static void say(RoomActivity a, String text) {
        ((EditText) a.findViewById(R.id.textMessage)).setText(text);
        a.findViewById(R.id.sendMessage).performClick();
    }

    /** Anna creates a room for film pk 11 and waits until she is in it. */
    private static RoomActivity author() throws Exception {
        logIn("anna", "secret1");
        RoomActivity a = start("kp_id", "11").get();
        // One row means the author's own entry has arrived.
        waitFor(() -> users(a).getChildCount() == 1);
        return a;
    }

    /** A plain chat client that joins the author's room with the given colour (also its name and uuid). */
    private static WebSocketClient join(RoomActivity author, String color) throws Exception {
        JSONObject room = new CaldalinTVAPI().getRoom(line(author, 0), prefs().getString("user_token", ""));
        WebSocketClient c = new WebSocketClient(new URI("wss://" + room.getString("ws") + "/chat/stream/")) {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String s) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception e) {}
        };
        // No socket factory: TLS as the app's own client has it (SSLSocketFactory.getDefault());
        // an unconnected socket from SSLContext.getDefault() sometimes hung in the handshake.
        assertTrue(c.connectBlocking(10, TimeUnit.SECONDS));
        c.send(new JSONObject().put("command", "join").put("room", room.getString("room")).put("uuid", color)
                .put("user_name", color).put("username_color", color).put("is_author", false)
                .put("avatar_url", room.getString("avatar_url")).toString());
        // The count is taken first, so the join counts as done only when exactly one more row
        // appears.
        int rows = users(author).getChildCount();
        waitFor(() -> users(author).getChildCount() == rows + 1);
        return c;
    }

    @Test
    public void twoViewersShareUsersChatAndPlayer() throws Exception {
        RoomActivity anna = author();
        String code = line(anna, 0);
        assertEquals(SERVER.apiUrl() + "/room/" + code + "/", web(anna).getLastLoadedUrl());
        // Both viewers share one app here: boris's avatar is cached first, so that neither socket
        // thread reads the file while the other one writes it.
        String avatar = SERVER.apiUrl() + "/media/avatar/boris.png";
        try (InputStream in = new URL(avatar).openStream();
             OutputStream out = context().openFileOutput("avatar-" + RoomActivity.md5(avatar) + ".png", 0)) {
            in.transferTo(out);
        }
        logIn("boris", "secret2");
        ActivityController<RoomActivity> borisRoom = start("room_code", code);
        RoomActivity boris = borisRoom.get();
        // Each side must list both viewers, the author first.
        waitFor(() -> users(anna).getChildCount() == 2 && users(boris).getChildCount() == 2);
        for (RoomActivity a : new RoomActivity[] {anna, boris}) {
            assertEquals("Анна", user(a, 0).getText().toString());
            // The author's row has one child more than a viewer's.
            assertEquals(3, ((ViewGroup) users(a).getChildAt(0)).getChildCount());
            assertEquals("Борис", user(a, 1).getText().toString());
            assertEquals(2, ((ViewGroup) users(a).getChildAt(1)).getChildCount());
        }

        say(anna, "");
        say(anna, "Привет");
        RoomActivity.WebAppInterface page = (RoomActivity.WebAppInterface) web(anna).getJavascriptInterface("Android");
        // Commands sent through the page's "Android" interface reach the other viewer's page as
        // doPause or doPlay with the progress.
        page.sendCommand("{\"command\":\"pause\",\"progress\":12}");
        waitFor(() -> "doPause(12)".equals(web(boris).getLastEvaluatedJavascript()));
        // A repeated pause is not applied; the chat line sent after it shows it has arrived.
        page.sendCommand("{\"command\":\"pause\",\"progress\":20}");
        say(anna, "Ещё");
        // Three lines are the code line, "Привет" and "Ещё": the empty message sent first added
        // none.
        waitFor(() -> chat(boris).getChildCount() == 3);
        assertEquals("Привет", line(boris, 1));
        assertEquals("Ещё", line(boris, 2));
        // The second pause left no new script, though the chat line sent after it has already
        // arrived.
        assertEquals("doPause(12)", web(boris).getLastEvaluatedJavascript());
        page.sendCommand("{\"command\":\"resume\",\"progress\":30}");
        waitFor(() -> "doPlay(30)".equals(web(boris).getLastEvaluatedJavascript()));

        // The author's page does not follow the others' player.
        ((RoomActivity.WebAppInterface) web(boris).getJavascriptInterface("Android"))
                .sendCommand("{\"command\":\"pause\",\"progress\":40}");
        say(boris, "Ответ");
        waitFor(() -> chat(anna).getChildCount() == 4);
        assertEquals("Ответ", line(anna, 3));
        // The author's page has evaluated no script at all, so boris's pause was not applied
        // there.
        assertNull(web(anna).getLastEvaluatedJavascript());

        // Leaving by Back closes the socket: boris leaves anna's users list.
        borisRoom.pause().stop().destroy();
        // Destroying boris's activity must drop his row from anna's list.
        waitFor(() -> users(anna).getChildCount() == 1);
    }

    @Test
    public void closedRoomLoadsNothing() throws Exception {
        logIn("boris", "secret2");
        RoomActivity a = start("room_code", "nope").get();
        // The sleep and idle pass give the room lookup time to finish, so the checks below mean
        // nothing was loaded, not merely not yet.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web(a).getLastLoadedUrl());
        assertEquals(0, chat(a).getChildCount());
    }

    @Test
    public void md5IsZeroPaddedHex() {
        // A byte below 0x10 still takes two hex digits, so each digest is 32 characters.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", RoomActivity.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RoomActivity.md5("abc"));
    }

    @Test
    public void userColours() throws Exception {
        RoomActivity anna = author();
        WebSocketClient lime = join(anna, "limegreen"), red = join(anna, "red");
        // Rows follow join order: the author, then the limegreen client, then the red one.
        assertEquals(0xFFFF8800, user(anna, 0).getCurrentTextColor());
        assertEquals(0xFF32CD32, user(anna, 1).getCurrentTextColor());
        assertEquals(0xFF8E9297, user(anna, 2).getCurrentTextColor());
        lime.closeBlocking();
        red.closeBlocking();
    }

    @Test
    public void leaverLeavesUsersList() throws Exception {
        RoomActivity anna = author();
        WebSocketClient first = join(anna, "#000001"), second = join(anna, "#000002");
        // Closing the first client removes only its row; anna and the second client keep their
        // order.
        first.closeBlocking();
        waitFor(() -> users(anna).getChildCount() == 2);
        assertEquals("Анна", user(anna, 0).getText().toString());
        assertEquals("#000002", user(anna, 1).getText().toString());
        second.closeBlocking();
        waitFor(() -> users(anna).getChildCount() == 1);
    }
}
