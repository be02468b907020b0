/*
 * Shows a list of rooms by passing this view's progress bar, scroll view and table, together with
 * the name "my_rooms", to RoomsFactory.showRooms. Unlike OpenRoomsFragment, it starts no
 * background update.
 */
package com.caldalin.vmestetv.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.caldalin.vmestetv.RoomsFactory;
import com.caldalin.vmestetv.databinding.FragmentMyroomsBinding;

import org.json.JSONException;

public class MyRoomsFragment extends Fragment {

    private FragmentMyroomsBinding binding;
    /**
     * This name is passed to showRooms, and it is the only difference from OpenRoomsFragment's
     * call.
     */
    private String PREF_NAME = "my_rooms";

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        binding = FragmentMyroomsBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        ProgressBar loading = binding.loading;
        ScrollView content = binding.content;
        TableLayout popularFilmsTable = binding.popularFilmsTable;

        try {
            // A JSONException from showRooms is swallowed, so the root view is still returned with
            // the widgets as showRooms left them.
            RoomsFactory.showRooms(getActivity(), getContext(), loading, content, popularFilmsTable, this.PREF_NAME);
        } catch (JSONException e) {
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding once the view is gone keeps the fragment from holding on to the
        // destroyed view hierarchy.
        binding = null;
    }
}
