/*
 * Inflates the bookmarks list screen as a ConstraintLayout root. Its loading bar, scroll view and
 * table are found by TableScreenBinding's constructor, and no id check runs here.
 */
package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/fragment_bookmarks.xml, written by hand in the form Gradle generates.
 */
public final class FragmentBookmarksBinding extends TableScreenBinding<ConstraintLayout> {
  private FragmentBookmarksBinding(@NonNull ConstraintLayout rootView) {
    super(rootView);
  }

  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_bookmarks, parent, false);
    // Attaching is done separately from inflate. parent must be non-null whenever attachToParent
    // is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentBookmarksBinding(root);
  }
}
