/*
 * Lets the user enter a room code and, on each tap of the button, looks the room up through
 * CaldalinTVAPI.getRoom on a new worker thread, using the user token read from the "vmestetv"
 * preferences. A found room opens RoomActivity with its kp, code and title as extras. A failed
 * lookup instead shows a short toast on the UI thread, with one message for a missing room and
 * another for a network error.
 */
package com.caldalin.vmestetv.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.caldalin.vmestetv.RoomActivity;
import com.caldalin.vmestetv.CaldalinTVAPI;
import com.caldalin.vmestetv.databinding.FragmentCodeBinding;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeFragment extends Fragment {

    private FragmentCodeBinding binding;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.binding = FragmentCodeBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        Button go = binding.go;
        TextView textCode = binding.code;
        SharedPreferences preferences = getContext().getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        // The token is read once, when the view is created. If no token is stored, the literal
        // string "no" is sent to getRoom.
        String user_token = preferences.getString("user_token", "no");
        // One Intent is built per view and reused by every tap, so each successful lookup
        // overwrites the same three extras before starting the activity.
        Intent roomIntent = new Intent(getContext(), RoomActivity.class);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getRoom can block on IO, so it runs off the main thread. Each tap starts its own
                // thread, so quick repeated taps run lookups side by side.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CaldalinTVAPI tvapi = new CaldalinTVAPI();
                        try {
                            // The code is taken from the text field when the thread runs, so edits
                            // made before the tap are used. It is read again below for the extra.
                            JSONObject room = tvapi.getRoom(textCode.getText().toString(), user_token);
                            // Only the status "success" opens the room. A missing key throws
                            // JSONException, which shows "room not found" as well.
                            if (room.getString("status").equals("success")) {
                                roomIntent.putExtra("kp", room.getString("kp"));
                                roomIntent.putExtra("room_code", textCode.getText().toString());
                                roomIntent.putExtra("title", room.getString("title"));
                                startActivity(roomIntent);
                            }
                            else {
                                // Toasts have to be shown on the UI thread, so this posts there.
                                // The effect is the same as showToast with this text.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "Комната не найдена.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            showToast("Комната не найдена.");
                        } catch (IOException e) {
                            // Any IOException from getRoom ends here with the network-error
                            // message, and no activity is started.
                            showToast("Ошибка сети, попробуйте позже");
                        }
                    }
                }).start();
            }
        });
        return root;
    }

    /** Shows the text on the UI thread; the lookup runs on a worker thread. */
    private void showToast(String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
