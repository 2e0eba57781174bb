/*
 * Array adapter that binds each item's text into a row and marks checked rows with a selected
 * background color. Checked state lives in a SparseBooleanArray keyed by position and is changed
 * by setItemChecked and clearChoices. Both call notifyDataSetChanged, so getView and
 * getDropDownView rebind rows with the right background through inflateItemView and bindView.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;

import java.util.Arrays;
import java.util.List;

public class SelectableArrayAdapter<T> extends ArrayAdapter<T> implements CheckableListAdapter {
	private int                dropDownResource;
	private LayoutInflater     inflater;
	private SparseBooleanArray selectedItems;
	private int                textViewId;
	private int                resource;

	private SelectableArrayAdapter(Context context, List<T> list) {
		super(context, R.layout.list_item_generic_icon_data, 0, list);
		init(context, R.layout.list_item_generic_icon_data, new SparseBooleanArray());
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so adding or removing through the
	 * adapter throws UnsupportedOperationException.
	 */
	public SelectableArrayAdapter(Context context, T[] objects) {
		this(context, Arrays.asList(objects));
	}

	public SelectableArrayAdapter(Context context, int layoutViewResourceId, List<T> list, SparseBooleanArray selectedItems) {
		super(context, layoutViewResourceId, 0, list);
		init(context, layoutViewResourceId, selectedItems);
	}

	public SelectableArrayAdapter(Context context, int layoutViewResourceId, List<T> list) {
		this(context, layoutViewResourceId, list, new SparseBooleanArray());
	}

	private View inflateItemView(int position, View convertView, ViewGroup parent, int defaultResource) {
		View itemView;
		if (convertView == null) {
			itemView = inflater.inflate(defaultResource, parent, false);
		} else {
			itemView = convertView;
		}
		T item = getItem(position);
		boolean isItemChecked = isItemChecked(position);

		bindView(itemView, item, position);

		// Both branches set a color because a recycled convertView keeps the background of the row
		// it showed before.
		if (isItemChecked) {
			itemView.setBackgroundColor(itemView.getResources().getColor(R.color.list_selected_background));
		} else {
			itemView.setBackgroundColor(itemView.getResources().getColor(R.color.transparent));
		}

		return itemView;
	}

	@Override
	public boolean isItemChecked(int position) {
		return selectedItems.get(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return inflateItemView(position, convertView, parent, dropDownResource);
	}

	@Override
	public final int getCheckedItemCount() {
		return selectedItems.size();
	}

	@Override
	public final SparseBooleanArray getCheckedItemPositions() {
		// Returns the live array, so changes made through it reach the adapter; clearChoices swaps
		// in a new array that earlier callers no longer see.
		return selectedItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return inflateItemView(position, convertView, parent, resource);
	}

	private void init(Context context, int resource, SparseBooleanArray selectedItems) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedItems = selectedItems;
		this.resource = resource;
		this.dropDownResource = resource;
		textViewId = 0;// 0: the item view itself is the TextView
	}

	public void bindView(View view, T item, @SuppressWarnings("unused") int position) {
		TextView text;
		try {
			// textViewId is always 0 after init, so each row view must itself be a TextView.
			if (textViewId == 0) {
				// If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView) view;
			} else {
				// Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(textViewId);
			}
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}

		// A null item throws NullPointerException here.
		CharSequence charSequence = item instanceof CharSequence ? (CharSequence) item : item.toString();

		text.setText(charSequence);
	}

	@Override
	public final void clearChoices() {
		selectedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	@Override
	public final void setItemChecked(int position) {
		// Toggles the position: unchecked becomes true, checked is removed. Selections follow
		// positions, not items, so they stay on an index when items move.
		if (!isItemChecked(position)) {
			selectedItems.put(position, true);
		} else {
			selectedItems.delete(position);
		}
		notifyDataSetChanged();
	}

	@Override
	public final int getSelectedCount() {
		int position_selected = -1;

		// Keys are kept in ascending order, so this returns the lowest position marked true, or -1
		// when none is; keys 2 and 5 give 2.
		for (int i = 0; i < selectedItems.size(); i++) {
			if (selectedItems.valueAt(i)) {
				position_selected = selectedItems.keyAt(i);
				break;
			}
		}

		return position_selected;
	}
}
