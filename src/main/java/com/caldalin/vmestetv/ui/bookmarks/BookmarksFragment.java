package com.caldalin.vmestetv.ui.bookmarks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.caldalin.vmestetv.FilmsFactory;
import com.caldalin.vmestetv.databinding.FragmentBookmarksBinding;

import org.json.JSONException;

public class BookmarksFragment extends Fragment {

    private FragmentBookmarksBinding binding;
    /**
     * This key is the only argument that differs from SerialsFragment's identical call.
     */
    private String PREF_NAME = "bookmarks";

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // Not attached here; the fragment manager adds the returned root to container itself.
        binding = FragmentBookmarksBinding.inflate(inflater, container, false);
        ConstraintLayout root = binding.getRoot();

        ProgressBar bar = binding.loading;
        ScrollView content = binding.content;
        TableLayout table = binding.popularFilmsTable;

        try {
            FilmsFactory.showFilms(getActivity(), getContext(), bar, content, table, PREF_NAME);
        } catch (JSONException e) {
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Release the binding, which would otherwise keep the destroyed view alive.
        binding = null;
    }
}
