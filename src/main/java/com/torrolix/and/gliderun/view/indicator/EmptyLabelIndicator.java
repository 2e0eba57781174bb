/*
 * Indicator slot that shows no label text. refresh asks the grid to open the profile dialog for
 * this slot's position and then runs the base refresh.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.IndicatorGrid;

public final class EmptyLabelIndicator extends ActionIndicatorBase {
	@Override
	public final View onCreateView(LayoutInflater layoutInflater, Bundle bundle, Context context) {
		return super.onCreateView(layoutInflater, bundle, context);
	}

	@Override
	public final void onShow(IndicatorGrid indicatorGrid) {
		super.onShow(indicatorGrid);
	}

	@Override
	public final void refresh() {
		if (grid != null) {
			// Passes this indicator's position in the grid to the dialog.
			grid.showProfileDialog(grid.indexOf(this));
		}
		super.refresh();
	}

	@Override
	public final TextView bindLabel(int index, View anchor) {
		TextView label;

		label = (TextView) anchor.findViewById(R.id.indicator_label);
		// The null check covers layouts that have no indicator_label view, and the result may then
		// be null.
		if (label != null) {
			label.setText("");
		}
		return label;
	}

	/**
	 * Leaves the given label unchanged.
	 */
	@Override
	public final void bindLabel(TextView label) {
	}
}
