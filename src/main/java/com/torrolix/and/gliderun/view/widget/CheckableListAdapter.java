/*
 * Declares a list adapter that also tracks checked positions, exposing checked and selected
 * counts, a position-to-flag snapshot and a reset.
 */
package com.torrolix.and.gliderun.view.widget;

import android.util.SparseBooleanArray;
import android.widget.ListAdapter;

public interface CheckableListAdapter extends ListAdapter {

  boolean isItemChecked(final int position);

  void setItemChecked(int position);

  int getCheckedItemCount();

  SparseBooleanArray getCheckedItemPositions();

  void clearChoices();

  int getSelectedCount();
}
