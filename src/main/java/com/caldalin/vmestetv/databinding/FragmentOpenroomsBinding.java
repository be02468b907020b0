/*
 * Inflates the open-rooms list screen with a FrameLayout root. TableScreenBinding's constructor
 * looks up the loading bar, scroll view and table under that root.
 */
package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/fragment_openrooms.xml, written by hand in the form Gradle generates.
 */
public final class FragmentOpenroomsBinding extends TableScreenBinding<FrameLayout> {
  private FragmentOpenroomsBinding(@NonNull FrameLayout rootView) {
    super(rootView);
  }

  @NonNull
  public static FragmentOpenroomsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_openrooms, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentOpenroomsBinding(root);
  }
}
