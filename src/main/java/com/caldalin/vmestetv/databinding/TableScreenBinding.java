package com.caldalin.vmestetv.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.annotation.NonNull;

import com.caldalin.vmestetv.R;

/**
 * The views that every list screen binds (fragment_films, fragment_serials, fragment_mults,
 * fragment_anime, fragment_bookmarks, fragment_myrooms, fragment_openrooms): its root, the
 * progress bar, and the table of tiles inside a scroll view.
 */
public abstract class TableScreenBinding<T extends View> {
  @NonNull
  private final T rootView;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final ScrollView content;

  @NonNull
  public final TableLayout popularFilmsTable;

  TableScreenBinding(@NonNull T rootView) {
    this.rootView = rootView;
    this.loading = rootView.findViewById(R.id.loading);
    this.content = rootView.findViewById(R.id.content);
    this.popularFilmsTable = rootView.findViewById(R.id.popularFilmsTable);
  }

  @NonNull
  public T getRoot() {
    return rootView;
  }
}
