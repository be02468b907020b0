/*
 * Inflates the my-rooms list screen. Its root is a FrameLayout rather than a ConstraintLayout,
 * which the type parameter of TableScreenBinding records.
 */
package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/fragment_myrooms.xml, written by hand in the form Gradle generates.
 */
public final class FragmentMyroomsBinding extends TableScreenBinding<FrameLayout> {
  private FragmentMyroomsBinding(@NonNull FrameLayout rootView) {
    super(rootView);
  }

  @NonNull
  public static FragmentMyroomsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_myrooms, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentMyroomsBinding(root);
  }
}
