/*
 * Binds the code-entry screen: an EditText and a Button under a LinearLayout root. inflate uses
 * the parent for layout params, optionally adds the root to it and then passes the root to bind.
 * bind requires both ids and throws a NullPointerException naming the first one that is missing.
 */
package com.caldalin.vmestetv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caldalin.vmestetv.R;

/**
 * View binding for layout/fragment_code.xml, written by hand in the form Gradle generates.
 */
public final class FragmentCodeBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText code;

  @NonNull
  public final Button go;

  private FragmentCodeBinding(@NonNull LinearLayout rootView,
      @NonNull EditText code,
      @NonNull Button go) {
    this.rootView = rootView;
    this.code = code;
    this.go = go;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_code, parent, false);
    // The root is added before bind runs, so if a required id is missing the root is already
    // attached to parent when the exception is thrown.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCodeBinding bind(@NonNull View rootView) {
    int id;
    // Both lookups share one error exit. id keeps the id that failed, for example R.id.go when
    // only the button is missing.
    missingId: {
      id = R.id.code;
      EditText code = rootView.findViewById(id);
      if (code == null) {
        break missingId;
      }

      id = R.id.go;
      Button go = rootView.findViewById(id);
      if (go == null) {
        break missingId;
      }

      // The root is cast, not looked up, so fragment_code's top element must be a LinearLayout.
      return new FragmentCodeBinding((LinearLayout) rootView,
          code,
          go);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
