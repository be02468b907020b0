/*
 * Inflates the mults list screen as a ConstraintLayout root. TableScreenBinding's constructor then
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
 * View binding for layout/fragment_mults.xml, written by hand in the form Gradle generates.
 */
public final class FragmentMultsBinding extends TableScreenBinding<ConstraintLayout> {
  private FragmentMultsBinding(@NonNull ConstraintLayout rootView) {
    super(rootView);
  }

  @NonNull
  public static FragmentMultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_mults, parent, false);
    // Inflation never attaches the root. It is added here only on request, and that requires a
    // non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentMultsBinding(root);
  }
}
