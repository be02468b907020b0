/*
 * Inflates the serials list screen as a ConstraintLayout root. TableScreenBinding's constructor
 * then looks up its loading bar, scroll view and table of tiles.
 */
package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/fragment_serials.xml, written by hand in the form Gradle generates.
 */
public final class FragmentSerialsBinding extends TableScreenBinding<ConstraintLayout> {
  private FragmentSerialsBinding(@NonNull ConstraintLayout rootView) {
    super(rootView);
  }

  @NonNull
  public static FragmentSerialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_serials, parent, false);
    // Inflation never attaches the root. It is added here only on request, and that requires a
    // non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentSerialsBinding(root);
  }
}
