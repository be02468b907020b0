/*
 * Shows the rooms stored under the name "open_rooms" through RoomsFactory.showRooms, then starts a
 * background call to CaldalinTVAPI.updateRooms with the fragment's context. The list is drawn
 * first, and the update is launched after it, in this order.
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
import com.caldalin.vmestetv.CaldalinTVAPI;
import com.caldalin.vmestetv.databinding.FragmentOpenroomsBinding;

import org.json.JSONException;

public class OpenRoomsFragment extends Fragment {

    private FragmentOpenroomsBinding binding;
    private String PREF_NAME = "open_rooms";


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentOpenroomsBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        ProgressBar loading = binding.loading;
        ScrollView content = binding.content;
        TableLayout popularFilmsTable = binding.popularFilmsTable;

        try {
            // updateRooms is started only after this call returns, so this call shows what is
            // already available, not the result of the update.
            RoomsFactory.showRooms(getActivity(), getContext(), loading, content, popularFilmsTable, this.PREF_NAME);
        } catch (JSONException e) {
        }

        // getContext() is called inside the thread when it runs. If the fragment has been detached
        // by then, it returns null and updateRooms receives null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CaldalinTVAPI tvapi = new CaldalinTVAPI();
                tvapi.updateRooms(getContext());
            }
        }).start();
        
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding after the view is destroyed stops the fragment from keeping the old
        // views alive.
        binding = null;
    }
}
