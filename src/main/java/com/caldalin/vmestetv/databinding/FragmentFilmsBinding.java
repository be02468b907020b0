/*
 * Inflates the films list screen as a ConstraintLayout root. TableScreenBinding's constructor then
 * looks up its loading bar, scroll view and table of tiles.
 */
package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/fragment_films.xml, written by hand in the form Gradle generates.
 */
public final class FragmentFilmsBinding extends TableScreenBinding<ConstraintLayout> {
  private FragmentFilmsBinding(@NonNull ConstraintLayout rootView) {
    super(rootView);
  }

  @NonNull
  public static FragmentFilmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_films, parent, false);
    // Inflation never attaches the root. It is added here only on request, and that requires a
    // non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentFilmsBinding(root);
  }
}
