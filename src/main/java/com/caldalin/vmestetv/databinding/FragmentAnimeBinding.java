/*
 * Inflates the anime list screen, whose top element must be a ConstraintLayout or the cast fails.
 * The loading bar, scroll view and table are looked up by TableScreenBinding's constructor.
 */
package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/fragment_anime.xml, written by hand in the form Gradle generates.
 */
public final class FragmentAnimeBinding extends TableScreenBinding<ConstraintLayout> {
  private FragmentAnimeBinding(@NonNull ConstraintLayout rootView) {
    super(rootView);
  }

  @NonNull
  public static FragmentAnimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_anime, parent, false);
    // The inflate call always passes false, so parent only supplies layout params. When
    // attachToParent is true the root is added here, and parent must then be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentAnimeBinding(root);
  }
}
