// Stand-in for the service's room chat (wss://<ws>/chat/stream/), used by the tests and for local
// runs. It keeps the members of each room, sends them the users list on every join and leave,
// relays chat messages to the whole room and player commands (pause, resume, seek) to the others.
package stub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer extends WebSocketServer {

    private static class Member {
        String room;
        JSONObject user;
    }

    private final CountDownLatch started = new CountDownLatch(1);
    /** Joined connections in join order. */
    private final Map<WebSocket, Member> members = new LinkedHashMap<>();

    public ChatServer(SSLContext ssl) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    /** Starts the server and waits until it listens, so getPort() gives the real port. */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("chat server did not start");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/chat/stream")) {
            conn.close(1008, "unknown path");
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        String command = msg.optString("command");
        Member sender = members.get(conn);
        String room = msg.optString("room", sender == null ? "" : sender.room);
        try {
            if (command.equals("join")) {
                Member m = new Member();
                m.room = room;
                m.user = new JSONObject().put("uuid", msg.optString("uuid")).put("name", msg.optString("user_name"))
                        .put("username_color", msg.optString("username_color"))
                        .put("avatar", msg.optString("avatar_url")).put("is_author", msg.optBoolean("is_author"));
                members.put(conn, m);
                sendUsers(room);
            } else if (command.equals("send")) {
                JSONObject out = new JSONObject().put("msg_type", 0).put("message", msg.optString("message"))
                        .put("username", msg.optString("username")).put("avatar", msg.optString("avatar"));
                sendRoom(room, out.toString(), null);
            } else if (msg.has("progress")) {
                JSONObject out = new JSONObject().put("operation", command).put("progress", msg.get("progress"));
                sendRoom(room, out.toString(), conn);
            }
        } catch (JSONException e) {
            // a malformed message is dropped
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        // binary frames are not part of the protocol
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member m = members.remove(conn);
        if (m != null) {
            try {
                sendUsers(m.room);
            } catch (JSONException e) {
                // cannot happen for lists built here
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("chat stand-in: " + ex);
    }

    private void sendUsers(String room) throws JSONException {
        JSONArray users = new JSONArray();
        for (Member m : members.values()) {
            if (m.room.equals(room)) users.put(m.user);
        }
        sendRoom(room, new JSONObject().put("users", users).toString(), null);
    }

    private void sendRoom(String room, String text, WebSocket except) {
        List<WebSocket> targets = new ArrayList<>();
        for (Map.Entry<WebSocket, Member> e : members.entrySet()) {
            if (e.getValue().room.equals(room) && e.getKey() != except) targets.add(e.getKey());
        }
        for (WebSocket conn : targets) {
            try {
                conn.send(text);
            } catch (WebsocketNotConnectedException e) {
                // the close callback removes it
            }
        }
    }
}
