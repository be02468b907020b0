/*
 * Runs a watch-together room: a background thread fetches or creates the room, then the UI thread
 * shows the room code in chat, sets up the WebView with a JavaScript bridge and loads the room
 * page, while the same thread opens a WebSocket. The socket sends a join on open. Incoming
 * messages refresh the viewer list, append chat rows, and, for non-authors, drive the page's pause
 * and play. The page reports its position and player commands back through the bridge. Taps toggle
 * the system bars in two delayed phases, and a one-shot timer records watch history after ten
 * minutes unless the activity is left first.
 */
package com.caldalin.vmestetv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caldalin.vmestetv.databinding.ActivityRoomBinding;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A full-screen watch-together room: the film page beside the room's chat and viewers. Tapping the
 * page shows and hides the system UI (status bar and navigation/system bar).
 */
public class RoomActivity extends AppCompatActivity {
    /**
     * Milliseconds between the first phase of hide() or show() (action bar) and the second phase;
     * both methods post their second runnable with this delay.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Created while the activity is being constructed, so it is bound to the main looper;
     * everything posted to it runs on the UI thread, where the views may be touched.
     */
    private final Handler mHideHandler = new Handler(Looper.myLooper());
    private View mContentView;
    /**
     * Second phase of hide(), posted after UI_ANIMATION_DELAY; API 30 and above use the insets
     * controller, older systems use visibility flags, where IMMERSIVE_STICKY lets a swipe show the
     * bars for a moment before they hide again.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar
            if (Build.VERSION.SDK_INT >= 30) {
                mContentView.getWindowInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            } else {
                mContentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    };
    /**
     * Second phase of show(): the action bar comes back only after the system bars were restored.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    /**
     * Whether the UI counts as shown; toggle() reads it, hide() and show() set it, and onCreate
     * starts it as true.
     */
    private boolean mVisible;
    /**
     * Posted by delayedHide(); running it starts the full two-phase hide.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * JSON returned by getRoom or createRoom on the background thread; later read for room, uuid
     * and user fields by the socket callbacks, the bridge and the send methods. It stays null
     * until loading succeeds.
     */
    private JSONObject room_data;
    private Button mRotateContent;
    private WebView mBrowser;
    private String TAG = "VMESTETV_ROOM";
    /**
     * Full page address built as domain plus url once the room has loaded; empty until then.
     */
    private String room_url = "";
    /**
     * Starts as the intent extra, where null means "create a room", and is then replaced by the
     * code the server returns.
     */
    private String room_code = "";
    /**
     * Host part for the socket; connectToWebsocket wraps it into a wss address. Empty until the
     * room has loaded.
     */
    private String room_ws = "";
    private String mKp;
    private String mKpId;
    /**
     * Created by saveHistory(); cancelled in onOptionsItemSelected and onDestroy so the delayed
     * save does not run after leaving.
     */
    private Timer mTimerHistory;
    /**
     * Overwritten from room_data in onOpen; while true, incoming pause and resume operations are
     * not applied to the page.
     */
    private boolean is_author = true;
    private WebSocketClient mWebSocketClient;
    /**
     * Last playback operation applied to the page; a repeat of the same operation is ignored. For
     * the sequence pause, pause, resume, doPause runs once and then doPlay once.
     */
    private String mPrevOperation = "";
    /**
     * Playback position last reported by the page through setTime; sent with pause, resume and
     * seek commands.
     */
    private float mProgress = 0f;
    private boolean isPause = true;
    private LinearLayout mUsersList;
    private LinearLayout mChat;
    private ScrollView mChatScroll;
    private EditText mTextMessage;
    private Button mSendMessage;
    /**
     * Viewers currently drawn in mUsersList, each with its row view; updateUsers keeps it matched
     * to the server's latest list by uuid.
     */
    private List<GlobalUser> mGlobalUsersList;
    private String mTitle;
    private LinearLayout mRoomLayout;
    /**
     * Tracks the orientation last requested by the rotate button; updateLayouts chooses the pane
     * arrangement from it.
     */
    private boolean mIsLandscape = false;
    private LinearLayout mChatLayout;
    /**
     * Whether the chat pane is visible; flipped by the hide-chat button.
     */
    private boolean mShowChat = true;
    private Button mHideChatButton;
    /**
     * Registered in onCreate because result launchers must be registered before the activity is
     * started; a RESULT_OK result closes the socket and finishes this activity.
     */
    private ActivityResultLauncher<Intent> mFilmLauncher;
    /**
     * Token kept for the history timer, which runs outside onCreate's locals.
     */
    private String mUserToken;
    private Button mShareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding and view fields must be set before any listener or posted task touches them, so
        // they come first.
        super.onCreate(savedInstanceState);

        binding = ActivityRoomBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        mVisible = true;
        mContentView = binding.fullscreenContent;
        mRotateContent = binding.rotateContent;
        mBrowser = binding.browser;
        mUsersList = binding.usersList;
        mChat = binding.chat;
        mChatScroll = binding.chatScroll;
        mTextMessage = binding.textMessage;
        mSendMessage = binding.sendMessage;
        mRoomLayout = binding.roomLayout;
        mChatLayout = binding.chatLayout;
        mHideChatButton = binding.hideChatButton;
        mShareButton = binding.shareButton;
        // Starts empty; the first users message from the socket fills it.
        mGlobalUsersList = new ArrayList<GlobalUser>();


        // A tap on the content area flips between the hidden and shown system UI.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        // Flips the requested orientation and the flag together, then rebuilds pane weights so the
        // page and chat fit the new shape.
        mRotateContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mIsLandscape = false;
                    updateLayouts();
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mIsLandscape = true;
                    updateLayouts();
                }
            }
        });

        // Only changes the chat pane's visibility; the button itself is shown only in landscape by
        // updateLayouts.
        mHideChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mShowChat) {
                    mChatLayout.setVisibility(View.GONE);
                    mShowChat = false;
                } else {
                    mChatLayout.setVisibility(View.VISIBLE);
                    mShowChat = true;
                }
            }
        });

        // Empty input is ignored. With an open socket the text is sent as a send command carrying
        // the user's name, avatar, color and uuid from room_data, and the box is cleared;
        // otherwise a toast is shown, the text is kept for another try, and a reconnect starts.
        mSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTextMessage.getText().length() == 0) return;

                if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("command", "send");
                        request.put("room", room_data.getString("room"));
                        request.put("message", mTextMessage.getText());
                        request.put("avatar", room_data.getString("avatar_url"));
                        request.put("profile_id", room_data.getInt("profile_id"));
                        request.put("color", room_data.getString("username_color"));
                        request.put("author_uuid", room_data.getString("uuid"));
                        request.put("username", room_data.getString("user_name"));
                    } catch (JSONException e) {
                        // A missing field in room_data becomes an unchecked exception on the UI
                        // thread.
                        throw new RuntimeException(e);
                    }
                    // Clearing happens before send, but the request already holds the text read
                    // above.
                    mTextMessage.setText("");
                    mWebSocketClient.send(request.toString());
                } else {
                    Toast.makeText(getApplicationContext(), "Ошибка подключения к комнате, отправьте сообщение еще раз", Toast.LENGTH_SHORT).show();
                    reconnectToWebsocket();
                }
            }
        });


        // Each tinted view gets the profile's chat color passed through getColor, so a named color
        // or unknown value turns into a hex string that Color.parseColor accepts.
        mHideChatButton.setBackgroundColor(Color.parseColor(getColor(CaldalinTVAPI.getProfileParam(getApplicationContext(), "chat_color"))));
        mRotateContent.setBackgroundColor(Color.parseColor(getColor(CaldalinTVAPI.getProfileParam(getApplicationContext(), "chat_color"))));
        mContentView.setBackgroundColor(Color.parseColor(getColor(CaldalinTVAPI.getProfileParam(getApplicationContext(), "chat_color"))));
        mSendMessage.setBackgroundColor(Color.parseColor(getColor(CaldalinTVAPI.getProfileParam(getApplicationContext(), "chat_color"))));
        mShareButton.setBackgroundColor(Color.parseColor(getColor(CaldalinTVAPI.getProfileParam(getApplicationContext(), "chat_color"))));


        Intent intent = getIntent();
        // kp is only forwarded to FilmActivity; title feeds the action bar and share text; kp_id
        // is used to create a room and to save history.
        mKp = intent.getStringExtra("kp");
        mTitle = intent.getStringExtra("title");
        room_code = intent.getStringExtra("room_code");
        mKpId = intent.getStringExtra("kp_id");
        Log.d(TAG, "KP_ID=" + mKpId + " ROOM_CODE=" + room_code);

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            // The up arrow ends up in onOptionsItemSelected.
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(mTitle);
        }

        SharedPreferences sharedPref = getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        // site_url is the base of the share link; a default is used when the preference is absent.
        String site_url = sharedPref.getString("site_url", "https://portal.example");
        // The local copy can be captured by the thread below, while mUserToken serves the history
        // timer.
        String user_token = mUserToken = sharedPref.getString("user_token", "no");

        // Network calls run off the main thread. A null room_code means a new room is created for
        // mKpId; otherwise the existing room is joined. A JSON or IO failure is logged and ends
        // this thread, so the page and socket are never set up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CaldalinTVAPI tvapi = new CaldalinTVAPI();

                try {
                    if (room_code != null) {
                        room_data = tvapi.getRoom(room_code, user_token);
                    } else {
                        room_data = tvapi.createRoom(mKpId, user_token);
                    }
                    // The server's code replaces room_code here, so the share link and the first
                    // chat row use it even when the room was just created.
                    String url = room_data.getString("url");
                    room_code = room_data.getString("code");
                    String domain = room_data.getString("domain");

                    room_url = domain + url;
                    room_ws = room_data.getString("ws");

                    Log.d(TAG, "room_ws=" + room_ws);
                } catch (JSONException e) {
                    Log.e(TAG, "room not loaded " + e);
                    return;
                } catch (IOException e) {
                    Log.e(TAG, "room not loaded " + e);
                    return;
                }

                Log.d(TAG, room_url);
                // WebView must be used on its own thread, so setup is posted to its queue instead
                // of running on this background thread.
                mBrowser.post(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.Q)
                    @Override
                    public void run() {
                        isPause = true;

                        // The first chat row shows the room code with a built-in icon so it can be
                        // read out to others.
                        createMessageLayout(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.baseline_fmd_bad_24),
                                "Код комнаты",
                                room_code);

                        // Exposes the bridge to page scripts as the object Android; its methods
                        // are called by WebView on a background thread, not the UI thread.
                        mBrowser.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "Android");
                        // Page console output goes to logcat; returning true marks it handled.
                        mBrowser.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                Log.d("WebView", consoleMessage.message());
                                return true;
                            }
                        });

                        // A plain WebViewClient keeps navigation inside this view rather than
                        // handing links to another app.
                        mBrowser.setWebViewClient(new WebViewClient());

                        WebSettings webSettings = mBrowser.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        // Playback may start without a tap, so a remote resume can begin playing
                        // through doPlay.
                        webSettings.setMediaPlaybackRequiresUserGesture(false);

                        mBrowser.loadUrl(room_url);
                    }
                });

                // The socket is started right after posting the page setup, without waiting for
                // the page to finish loading.
                connectToWebsocket(room_ws);
            }
        }).start();

        mFilmLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any other result code leaves the room open.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (mWebSocketClient.isOpen()) mWebSocketClient.close();
                            finish();
                        }
                    }
                });

        // Started on every creation; the save fires once, ten minutes later, unless the timer is
        // cancelled first.
        saveHistory();

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                String textToShare = "Приглашаю посмотреть вместе " + mTitle ;
                String linkToShare = site_url + "/enter/?code=" + room_code;

                intent.putExtra(Intent.EXTRA_SUBJECT, textToShare);
                intent.putExtra(Intent.EXTRA_TEXT, linkToShare);

                startActivity(Intent.createChooser(intent, "Поделиться ссылкой"));
            }
        });

    }

    /**
     * Schedules a single task on the Timer's own thread, not the UI thread, that records history
     * for mKpId with mUserToken after 600000 ms.
     */
    protected void saveHistory() {
        mTimerHistory = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                CaldalinTVAPI tvapi = new CaldalinTVAPI();
                tvapi.saveHistory(mUserToken, mKpId);
            }
        };

        // запускаем таймер через 10 минут
        mTimerHistory.schedule(timerTask, 10 * 60 * 1000);
    }

    /**
     * Runs on a new thread because the old client is closed and a fresh one built there;
     * mWebSocketClient is replaced, and room_ws is empty if the room never loaded.
     */
    protected void reconnectToWebsocket() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("Websocket", "reconnect");
                if (mWebSocketClient != null) mWebSocketClient.close();
                connectToWebsocket(room_ws);
            }
        }).start();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The 100 ms delay lets the first layout pass finish before the bars are hidden.
        super.onPostCreate(savedInstanceState);
        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100);
    }


    /**
     * With a closed socket the command is dropped, a reconnect starts and a toast is shown;
     * otherwise pause is sent with the current position and pause flag.
     */
    private void sendPause() {
        if (!mWebSocketClient.isOpen()) {
            reconnectToWebsocket();
            Toast.makeText(getApplicationContext(), "Ошибка подключения к комнате", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("command", "pause");
            request.put("room", room_data.getString("room"));
            request.put("progress", mProgress);
            request.put("is_pause", isPause);
            request.put("uuid", room_data.getString("uuid"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        mWebSocketClient.send(request.toString());
    }

    /**
     * Same guard as sendPause; episode and season are always sent as 0.
     */
    private void sendResume() {
        if (!mWebSocketClient.isOpen()) {
            reconnectToWebsocket();
            Toast.makeText(getApplicationContext(), "Ошибка подключения к комнате", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("command", "resume");
            request.put("room", room_data.getString("room"));
            request.put("progress", mProgress);
            request.put("is_pause", isPause);
            request.put("episode", 0);
            request.put("season", 0);
            request.put("uuid", room_data.getString("uuid"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        mWebSocketClient.send(request.toString());
    }

    /**
     * Same guard as sendPause; sends a seek with the current position.
     */
    private void sendSeek() {
        if (!mWebSocketClient.isOpen()) {
            reconnectToWebsocket();
            Toast.makeText(getApplicationContext(), "Ошибка подключения к комнате", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("command", "seek");
            request.put("room", room_data.getString("room"));
            request.put("progress", mProgress);
            request.put("is_pause", isPause);
            request.put("uuid", room_data.getString("uuid"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        mWebSocketClient.send(request.toString());
    }

    /**
     * Assigned in onCreate before any view field is read from it.
     */
    private ActivityRoomBinding binding;

    /**
     * Hex MD5 of the input's bytes in the platform default charset, used to name avatar cache
     * files. Each byte is masked with 0xFF to avoid sign extension and padded to two digits, so
     * byte 0x0A gives "0a" and byte -1 gives "ff", and the result has 32 characters; it is empty
     * if MD5 is unavailable.
     */
    public static String md5(String input) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Builds one chat row, a 100x100 circular avatar beside a column with the bold sender name and
     * the message, then appends it to mChat and scrolls down. It adds views, so it must run on the
     * UI thread.
     */
    private void createMessageLayout(Bitmap myBitmap,
                                     String username, String message) {
        /*create main wrapper layout*/
        LinearLayout eachMessageLayout = new LinearLayout(getApplicationContext());
        eachMessageLayout.setOrientation(LinearLayout.HORIZONTAL);
        eachMessageLayout.setPadding(5, 5, 5, 0);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        llp.setMargins(0, 5, 0, 0); // llp.setMargins(left, top, right, bottom);
        eachMessageLayout.setLayoutParams(llp);

        /*create image wrapper view*/
        ImageView civProfileImage_other = new CircleImageView(getApplicationContext());
        civProfileImage_other.setImageBitmap(myBitmap);
        LinearLayout.LayoutParams llpProfileImage = new LinearLayout.LayoutParams(100, 100);
        llpProfileImage.setMargins(5, 20, 20, 0); // llp.setMargins(left, top, right, bottom);

        civProfileImage_other.setLayoutParams(llpProfileImage);

        eachMessageLayout.addView(civProfileImage_other);

        /*Now create another wrapper layout for message sender name and message*/
        LinearLayout layoutMessageSenderNameWrapper = new LinearLayout(getApplicationContext());
        layoutMessageSenderNameWrapper.setOrientation(LinearLayout.VERTICAL);
        layoutMessageSenderNameWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tvMessageSenderName = new TextView(getApplicationContext());
        SpannableString str = new SpannableString(username);
        // The bold span covers the whole name; an empty name gives a 0 to 0 span.
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvMessageSenderName.setTextColor(Color.parseColor("#CACCCD"));
        tvMessageSenderName.setText(str);
        layoutMessageSenderNameWrapper.addView(tvMessageSenderName);

        TextView tvMessageText = new TextView(getApplicationContext());
        tvMessageText.setText(message);
        tvMessageText.setTextColor(Color.parseColor("#CACCCD"));
        layoutMessageSenderNameWrapper.addView(tvMessageText);

        eachMessageLayout.addView(layoutMessageSenderNameWrapper);


        /*finally add the completed view to the chat layout*/
        mChat.addView(eachMessageLayout);


        /*scroll to bottom once the new view has been laid out*/
        mChatScroll.post(new Runnable() {
            @Override
            public void run() {
                mChatScroll.fullScroll(View.FOCUS_DOWN);
            }
        });


    }

    /**
     * Reads the cached avatar from app-private storage, named from the MD5 of the address exactly
     * as downloadAvatar writes it; a missing or unreadable file falls back to the bundled default
     * image.
     */
    private Bitmap getAvatar(String avatar_url) {
        String filename = "avatar-" + md5(avatar_url) + ".png";
        Bitmap avatar = null;
        try {
            InputStream inputStream = this.openFileInput(filename);
            avatar = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (FileNotFoundException e) {
            avatar = BitmapFactory.decodeResource(this.getResources(), R.drawable.ava);
        } catch (IOException e) {
            avatar = BitmapFactory.decodeResource(this.getResources(), R.drawable.ava);
        }

        return avatar;
    }

    /**
     * A missing username, avatar or message throws JSONException; the avatar comes only from
     * cache, so one not yet downloaded by a users update shows as the default.
     */
    private void newMessage(JSONObject data, boolean my) throws JSONException {
        String username = data.getString("username");
        String avatar_url = data.getString("avatar");
        String message = data.getString("message");

        Bitmap avatar = getAvatar(avatar_url);

        createMessageLayout(avatar, username, message);
    }

    /**
     * Fetches an avatar into app-private storage if no file with that name exists yet; it runs on
     * the socket thread, before the UI reads the cache.
     */
    private void downloadAvatar(String avatar_url) throws IOException {
        // Named from the address as given, the same name getAvatar reads.
        String filename = "avatar-" + md5(avatar_url) + ".png";

        if (avatar_url.indexOf("https://") != 0) {
            avatar_url = "https://media.example" + avatar_url;
        }

        Log.d(TAG, "download avatar " + avatar_url);

        Context ctx = getApplicationContext();
        File path = ctx.getFileStreamPath(filename);

        if (path == null || !path.exists()) {
            CaldalinTVAPI tvapi = new CaldalinTVAPI();
            // The bundled default image is passed to getImage along with the address.
            Bitmap image = tvapi.getImage(avatar_url, BitmapFactory.decodeResource(this.getResources(), R.drawable.ava));
            FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 90 has no effect on the stored file.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        }
    }

    /**
     * Turns a profile color into a parseable hex string: values starting with '#' pass through,
     * "limegreen" maps to "#32CD32", and anything else, such as "red", becomes grey "#8E9297".
     */
    private String getColor(String color) {
        if (color.indexOf("#") == 0) return color;

        if (Objects.equals(color, "limegreen")) return "#32CD32";

        return "#8E9297";
    }

    /**
     * Two passes keyed by uuid: rows whose uuid is missing from the new list are removed, then
     * rows are added for uuids not yet shown. A user who stays keeps the old row, so changes to
     * their name or color are not redrawn. Must run on the UI thread.
     */
    private void updateUsers(JSONArray users) throws JSONException {
        //remove users
        for (int i = 0; i < mGlobalUsersList.size(); i++) {
            boolean found = false;
            for (int j = 0; j < users.length(); j++) {
                JSONObject user = users.getJSONObject(j);
                if (mGlobalUsersList.get(i).uuid.equals(user.getString("uuid"))) {
                    found = true;
                }
            }

            if (!found) {
                // The row's parent is the container it was added to, mUsersList.
                LinearLayout ll = ((LinearLayout) mGlobalUsersList.get(i).element.getParent());
                ll.removeView(mGlobalUsersList.get(i).element);
                mGlobalUsersList.remove(i);
                // Stepping back keeps the next user, shifted into index i by the removal, from
                // being skipped: with [A,B,C] and A removed at i=0, i becomes -1 and the loop
                // checks B at 0.
                i--;
            }
        }

        //add new users
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            boolean found = false;
            for (int j = 0; j < mGlobalUsersList.size(); j++) {
                Log.i(TAG, user.getString("uuid") + " " + mGlobalUsersList.get(j).uuid);
                if (mGlobalUsersList.get(j).uuid.equals(user.getString("uuid"))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                GlobalUser globalUser = new GlobalUser();
                globalUser.uuid = user.getString("uuid");
                globalUser.name = user.getString("name");
                globalUser.color = user.getString("username_color");

                // A local that shadows the field; it only decides whether a crown is drawn.
                boolean is_author = user.getBoolean("is_author");
                LinearLayout ll = new LinearLayout(getApplicationContext());
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView imageView = new CircleImageView(getApplicationContext());
                imageView.setImageBitmap(getAvatar(user.getString("avatar")));
                // Avatar, name and crown share the row with weights 1, 3 and 1.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(80, 80, 1));
                imageView.setPadding(5, 15, 15, 0);
                ll.addView(imageView);

                TextView tv = new TextView(getApplicationContext());
                tv.setText(globalUser.name);
                tv.setTextColor(Color.parseColor(getColor(user.getString("username_color"))));
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3));
                tv.setPadding(0, 20, 0, 0);
                ll.addView(tv);

                if (is_author) {
                    ImageView crownView = new CircleImageView(getApplicationContext());
                    crownView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.crown));
                    crownView.setLayoutParams(new LinearLayout.LayoutParams(70, 70, 1));
                    crownView.setPadding(5, 30, 15, 0);
                    ll.addView(crownView);
                }

                // The row is kept so the removal pass can detach it later.
                globalUser.element = ll;

                mGlobalUsersList.add(globalUser);
                mUsersList.addView(ll);
                Log.i(TAG, "ADD NEW USER " + globalUser.name);
            }
        }
    }

    /**
     * One drawn viewer: uuid is the matching key, element is the row removed when the user leaves,
     * and name and color hold the values shown.
     */
    class GlobalUser {
        public String uuid;
        public View element;
        public String name;
        public String color;
    }

    private void connectToWebsocket(String ws) {
        URI uri;
        try {
            uri = new URI("wss://" + ws + "/chat/stream/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Sends the join command; is_author is refreshed from room_data here, before any
                // playback message can arrive on this client.
                Log.i("Websocket", "Opened " + Build.MANUFACTURER + " " + Build.MODEL);
                JSONObject data = new JSONObject();
                try {
                    is_author = room_data.getBoolean("is_author");
                    data.put("command", "join");
                    data.put("user_name", room_data.getString("user_name"));
                    data.put("avatar_url", room_data.getString("avatar_url"));
                    data.put("room", room_data.getString("room"));
                    data.put("profile_id", room_data.getInt("profile_id"));
                    data.put("username_color", room_data.getString("username_color"));
                    data.put("uuid", room_data.getString("uuid"));
                    data.put("is_author", is_author);
                    data.put("ua", "VMESTETV " + Build.MANUFACTURER + " " + Build.MODEL);

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                Log.i("Websocket", data.toString());
                mWebSocketClient.send(data.toString());

            }

            @Override
            public void onMessage(String message) {
                Log.i("Websocket", "new message " + message);

                try {
                    JSONObject data = new JSONObject(message);
                    if (data.has("users")) {
                        JSONArray users = data.getJSONArray("users");
                        // Avatars are downloaded here, synchronously and before the UI update, so
                        // updateUsers finds them in the cache; an IOException ends handling of the
                        // rest of this message.
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            downloadAvatar(user.getString("avatar"));
                        }
                        runOnUiThread(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.Q)
                            @Override
                            public void run() {
                                try {
                                    updateUsers(users);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }

                    // Only msg_type 0 with a message becomes a chat row; other types are ignored
                    // here.
                    if (data.has("msg_type") && data.getInt("msg_type") == 0 && data.has("message")) {
                        runOnUiThread(new Runnable() {
                            @SuppressLint("SetTextI18n")
                            @RequiresApi(api = Build.VERSION_CODES.Q)
                            @Override
                            public void run() {
                                try {
                                    newMessage(data, false);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }

                    if (data.has("progress") && data.has("operation")) {
                        // Read as an int, so a fractional position is cut off; 42 becomes the
                        // script call "doPause(42)".
                        int progress = data.getInt("progress");
                        // Applied only for non-authors, and only when it differs from the previous
                        // operation, so repeats from the server do not restart the player.
                        if (!is_author && data.getString("operation").equals("pause") && !mPrevOperation.equals("pause")) {
                            mPrevOperation = "pause";
                            mBrowser.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBrowser.evaluateJavascript("doPause(" + progress + ")", null);
                                }
                            });
                        }
                        if (!is_author && data.getString("operation").equals("resume") && !mPrevOperation.equals("resume")) {
                            mPrevOperation = "resume";
                            mBrowser.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBrowser.evaluateJavascript("doPlay(" + progress + ")", null);
                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing field drops the message after logging it.
                    Log.i(TAG, "JSONException answer from server may be error " + message + e.toString());
                } catch (IOException e) {
                    Log.i(TAG, "IOException avatar download may be error");
                }

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Closing only logs; a new connection is made when a send finds the socket closed.
                Log.i("Websocket", "Closed " + reason);
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
            }
        };

        mWebSocketClient.connect();
    }

    /**
     * Methods called from page scripts; they run on a WebView background thread and reach the
     * activity's fields and socket directly.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from the web page; does nothing.
         */
        @JavascriptInterface
        public void showToast(String toast) {
        }

        /**
         * Takes the page's JSON command, adds room and uuid, and forwards it; for example
         * {"command":"pause","progress":10} is sent with both fields added. With a closed socket
         * it is dropped silently, and invalid JSON becomes an unchecked exception.
         */
        @JavascriptInterface
        public void sendCommand(String command) {
            if (mWebSocketClient.isOpen()) {
                JSONObject request = null;
                try {
                    request = new JSONObject(command);
                    request.put("room", room_data.getString("room"));
                    request.put("uuid", room_data.getString("uuid"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                Log.i("Websocket", "FROM PLAYER " + request.toString());
                mWebSocketClient.send(request.toString());
            }

        }

        @JavascriptInterface
        public void setTime(float progress) {
            // Written from the bridge thread and read by the send methods.
            mProgress = progress;
        }
    }

    private void toggle() {
        // Chooses the next state from mVisible, which hide() and show() keep up to date.
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Phase one hides the action bar at once; any pending show phase two is cancelled so it cannot
     * bring the bar back, and bar removal is scheduled after the delay.
     */
    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * System bars return at once and the action bar after the delay; cancelling a pending hide
     * phase two stops a quick hide-then-show from re-hiding the bars. Before API 30 the hide flags
     * are cleared while the layout flags stay, so the content does not shift.
     */
    private void show() {
        // Show the system bar
        if (Build.VERSION.SDK_INT >= 30) {
            mContentView.getWindowInsetsController().show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        mVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Removing first keeps only the latest scheduled hide.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private static final boolean AUTO_HIDE = true;
    /**
     * Delay restarted by each touch down in mDelayHideTouchListener.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Landscape puts page and chat side by side with weights 1 and 3 and shows the hide-chat
     * button; portrait stacks them with 3 and 1 and hides it. The page's checkSizes is then called
     * so it can adapt to the new size.
     */
    private void updateLayouts() {
        if (mIsLandscape) {
            mRoomLayout.setOrientation(LinearLayout.HORIZONTAL);
            mBrowser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            mChatLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3));
            mBrowser.evaluateJavascript("checkSizes()", null);
            mHideChatButton.setVisibility(View.VISIBLE);
        } else {
            mRoomLayout.setOrientation(LinearLayout.VERTICAL);
            mBrowser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3));
            mChatLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            mBrowser.evaluateJavascript("checkSizes()", null);
            mHideChatButton.setVisibility(View.GONE);
        }
    }

    /**
     * Any menu item, the up arrow included, cancels the history save, launches FilmActivity with
     * kp and title, closes an open socket and finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mTimerHistory.cancel();
        Intent intent = new Intent(getApplicationContext(), FilmActivity.class);
        intent.putExtra("kp", mKp);
        intent.putExtra("title", mTitle);
        mFilmLauncher.launch(intent);
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            mWebSocketClient.close();
        }
        finish();
        return true;
    }

    /**
     * Leaving by Back or being destroyed by the system also cancels the history timer and
     * closes the socket.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel has no effect if onOptionsItemSelected already cancelled the timer.
        mTimerHistory.cancel();
        if (mWebSocketClient != null) mWebSocketClient.close();
    }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Touch down restarts the auto-hide countdown; touch up is turned into a click so
            // accessibility services see it.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (AUTO_HIDE) {
                        delayedHide(AUTO_HIDE_DELAY_MILLIS);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    view.performClick();
                    break;
                default:
                    break;
            }
            // Returning false lets the view go on handling the touch as usual.
            return false;
        }
    };
}
