/*
 * Replacement for DragNDropListView's adapter interface (com.terlici.dragndroplist), which no
 * registry here serves. Written from the callers in this project.
 */
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter {

	/** The id of the view in each row that starts a drag when touched. */
	int getDragHandler();

	void onDragStarted();

	void onItemMoved(DragNDropListView parent, int fromPosition, int toPosition);
}
