/*
 * Binds the room screen's twelve views under a FrameLayout root: a web view, chat panels with a
 * scroll view and a message field, a users list and four buttons. inflate creates the tree without
 * a parent and passes it to bind. bind checks the ids in a fixed order and returns a binding only
 * when it finds all of them. The first missing id stops the search, and its resource name goes
 * into a NullPointerException. A layout edit that drops or renames any of these ids therefore
 * fails when bind runs, not later when the view is first used.
 */
package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/activity_room.xml, written by hand in the form Gradle generates.
 */
public final class ActivityRoomBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView browser;

  @NonNull
  public final LinearLayout chat;

  @NonNull
  public final LinearLayout chatLayout;

  @NonNull
  public final ScrollView chatScroll;

  /**
   * Typed only as View, so a widget of any kind with this id satisfies bind.
   */
  @NonNull
  public final View fullscreenContent;

  @NonNull
  public final Button hideChatButton;

  @NonNull
  public final LinearLayout roomLayout;

  @NonNull
  public final Button rotateContent;

  @NonNull
  public final Button sendMessage;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final EditText textMessage;

  @NonNull
  public final LinearLayout usersList;

  /**
   * The constructor is private, so only bind creates instances and every field is non-null by
   * construction.
   */
  private ActivityRoomBinding(@NonNull FrameLayout rootView,
      @NonNull WebView browser,
      @NonNull LinearLayout chat,
      @NonNull LinearLayout chatLayout,
      @NonNull ScrollView chatScroll,
      @NonNull View fullscreenContent,
      @NonNull Button hideChatButton,
      @NonNull LinearLayout roomLayout,
      @NonNull Button rotateContent,
      @NonNull Button sendMessage,
      @NonNull Button shareButton,
      @NonNull EditText textMessage,
      @NonNull LinearLayout usersList) {
    this.rootView = rootView;
    this.browser = browser;
    this.chat = chat;
    this.chatLayout = chatLayout;
    this.chatScroll = chatScroll;
    this.fullscreenContent = fullscreenContent;
    this.hideChatButton = hideChatButton;
    this.roomLayout = roomLayout;
    this.rotateContent = rotateContent;
    this.sendMessage = sendMessage;
    this.shareButton = shareButton;
    this.textMessage = textMessage;
    this.usersList = usersList;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRoomBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the caller must attach getRoot() itself, for example through
    // setContentView.
    View root = inflater.inflate(R.layout.activity_room, null, false);
    return bind(root);
  }

  @NonNull
  public static ActivityRoomBinding bind(@NonNull View rootView) {
    // Declared outside the block so the code after it can read the last id that was tried.
    int id;
    missingId: {
      id = R.id.browser;
      // findViewById searches the root and all its descendants. A view of a different class with
      // this id makes the assignment throw ClassCastException rather than the missing-view error.
      WebView browser = rootView.findViewById(id);
      if (browser == null) {
        break missingId;
      }

      id = R.id.chat;
      LinearLayout chat = rootView.findViewById(id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.chatLayout;
      LinearLayout chatLayout = rootView.findViewById(id);
      if (chatLayout == null) {
        break missingId;
      }

      id = R.id.chatScroll;
      ScrollView chatScroll = rootView.findViewById(id);
      if (chatScroll == null) {
        break missingId;
      }

      id = R.id.fullscreenContent;
      View fullscreenContent = rootView.findViewById(id);
      if (fullscreenContent == null) {
        break missingId;
      }

      id = R.id.hideChatButton;
      Button hideChatButton = rootView.findViewById(id);
      if (hideChatButton == null) {
        break missingId;
      }

      id = R.id.roomLayout;
      LinearLayout roomLayout = rootView.findViewById(id);
      if (roomLayout == null) {
        break missingId;
      }

      id = R.id.rotateContent;
      Button rotateContent = rootView.findViewById(id);
      if (rotateContent == null) {
        break missingId;
      }

      id = R.id.sendMessage;
      Button sendMessage = rootView.findViewById(id);
      if (sendMessage == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = rootView.findViewById(id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.textMessage;
      EditText textMessage = rootView.findViewById(id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.usersList;
      LinearLayout usersList = rootView.findViewById(id);
      if (usersList == null) {
        break missingId;
      }

      // The root is cast, not looked up, so activity_room must have a FrameLayout as its top
      // element.
      return new ActivityRoomBinding((FrameLayout) rootView,
          browser,
          chat,
          chatLayout,
          chatScroll,
          fullscreenContent,
          hideChatButton,
          roomLayout,
          rotateContent,
          sendMessage,
          shareButton,
          textMessage,
          usersList);
    }
    // getResourceName gives the "package:id/entry" form. For example, a missing chatScroll is
    // reported with a name ending in id/chatScroll.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
