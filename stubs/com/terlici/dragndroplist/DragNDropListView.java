/*
 * Replacement for DragNDropListView (com.terlici.dragndroplist), which no registry here serves: a
 * ListView whose rows are reordered by dragging their handle. The dragged row follows the finger;
 * on release the adapter is told the row's old and new positions. Written from the callers in this
 * project.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

	private DragNDropAdapter dragNDropAdapter;

	private int startPosition = INVALID_POSITION;

	private View draggedRow;

	private float startY;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragNDropAdapter(DragNDropAdapter adapter) {
		dragNDropAdapter = adapter;
		setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(event)) {
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (startPosition == INVALID_POSITION) {
			if (event.getActionMasked() != MotionEvent.ACTION_DOWN || !startDrag(event)) {
				return super.onTouchEvent(event);
			}
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				draggedRow.setTranslationY(event.getY() - startY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int from = startPosition;
				draggedRow.setTranslationY(0);
				draggedRow = null;
				startPosition = INVALID_POSITION;
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					int to = positionAt(event.getY());
					if (to != from) {
						dragNDropAdapter.onItemMoved(this, from, to);
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	/** Starts a drag when the touch lands on a row's drag handle. */
	private boolean startDrag(MotionEvent event) {
		if (dragNDropAdapter == null) {
			return false;
		}
		int position = pointToPosition((int) event.getX(), (int) event.getY());
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(dragNDropAdapter.getDragHandler());
		if (handle == null) {
			return false;
		}
		Rect hit = new Rect();
		handle.getHitRect(hit);
		offsetDescendantRectToMyCoords((View) handle.getParent(), hit);
		if (!hit.contains((int) event.getX(), (int) event.getY())) {
			return false;
		}
		startPosition = position;
		draggedRow = row;
		startY = event.getY();
		dragNDropAdapter.onDragStarted();
		return true;
	}

	/** The row under y; above the first row gives the first, below the last gives the last. */
	private int positionAt(float y) {
		for (int i = 0; i < getChildCount(); i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getLastVisiblePosition();
	}
}
