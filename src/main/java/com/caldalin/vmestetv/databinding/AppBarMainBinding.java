/*
 * Wraps the toolbar of the app bar layout. bind looks it up under the given view and throws a
 * NullPointerException naming the id when it is absent. There is no inflate method and no root is
 * stored, so callers such as ActivityMainBinding.bind must pass a view that is already inflated.
 */
package com.caldalin.vmestetv.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/app_bar_main.xml, written by hand in the form Gradle generates.
 */
public final class AppBarMainBinding {
  @NonNull
  public final Toolbar toolbar;

  private AppBarMainBinding(@NonNull Toolbar toolbar) {
    this.toolbar = toolbar;
  }

  @NonNull
  public static AppBarMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new AppBarMainBinding(toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
