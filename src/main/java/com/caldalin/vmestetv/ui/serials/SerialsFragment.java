/*
 * Follows the same flow as the mults screen: inflates the serials layout, takes its progress bar,
 * scroll view and table, and hands them with the activity, context and key "serials" to
 * FilmsFactory.showFilms. The root view is returned to the framework, and the binding is released
 * in onDestroyView.
 */
package com.caldalin.vmestetv.ui.serials;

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
import com.caldalin.vmestetv.databinding.FragmentSerialsBinding;

import org.json.JSONException;

public class SerialsFragment extends Fragment {

    private FragmentSerialsBinding binding;
    private String PREF_NAME = "serials";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        binding = FragmentSerialsBinding.inflate(inflater, container, false);
        ConstraintLayout root = binding.getRoot();

        ProgressBar bar = binding.loading;
        ScrollView content = binding.content;
        TableLayout table = binding.popularFilmsTable;

        try {
            // getActivity and getContext are non-null here because onCreateView runs only while
            // the fragment is attached.
            FilmsFactory.showFilms(getActivity(), getContext(), bar, content, table, PREF_NAME);
        } catch (JSONException e) {
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the binding keeps the fragment from holding references to views that have been
        // torn down.
        binding = null;
    }
}
