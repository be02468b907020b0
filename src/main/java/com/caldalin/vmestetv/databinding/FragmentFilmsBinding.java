package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/fragment_films.xml, written by hand in the form Gradle generates.
 */
public final class FragmentFilmsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ScrollView content;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TableLayout popularFilmsTable;

  private FragmentFilmsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScrollView content,
      @NonNull ProgressBar loading,
      @NonNull TableLayout popularFilmsTable) {
    this.rootView = rootView;
    this.content = content;
    this.loading = loading;
    this.popularFilmsTable = popularFilmsTable;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFilmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_films, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFilmsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.content;
      ScrollView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.popularFilmsTable;
      TableLayout popularFilmsTable = rootView.findViewById(id);
      if (popularFilmsTable == null) {
        break missingId;
      }

      return new FragmentFilmsBinding((ConstraintLayout) rootView,
          content,
          loading,
          popularFilmsTable);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
