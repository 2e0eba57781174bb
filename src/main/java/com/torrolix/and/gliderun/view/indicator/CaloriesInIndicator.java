/*
 * Shows the current session's calorie intake as one value, or the dashes string when there is no
 * session or the intake is zero or below. Calling refresh opens a calories-in dialog fragment
 * rather than reloading data. While shown, the inherited refreshReceiver is registered with the
 * local broadcast manager for the nutrition-added action, and onHide unregisters it, so show and
 * hide calls must come in pairs.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityCaloriesInFragment;

public final class CaloriesInIndicator extends SessionAwareIndicator {

	@Override
	public final void refresh() {
		// The dialog needs the grid's activity for its fragment manager, so without a grid nothing
		// is shown.
		if (grid != null) {
			ActivityStatsMetricsActivityCaloriesInFragment dialog = new ActivityStatsMetricsActivityCaloriesInFragment();
			dialog.show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsActivityCaloriesInFragment.TAG);
		}
	}

	@Override
	public final void onHide(IndicatorGrid indicatorGrid) {
		super.onHide(indicatorGrid);
		LocalBroadcastManager.getInstance(getViewContext()).unregisterReceiver(refreshReceiver);

	}

	@Override
	public final void onShow(IndicatorGrid indicatorGrid) {
		super.onShow(indicatorGrid);

		// Registered after the superclass has run its own show step, and paired with the
		// unregister in onHide.
		LocalBroadcastManager.getInstance(getViewContext()).registerReceiver(refreshReceiver, new IntentFilter("con.torrolix.and.gliderun.NUTRITION_ADDED"));
	}

	@Override
	public final void onSessionLoaded(SessionStats metrics) {
		if (metrics == null) {
			valueView.setText(R.string.general_dashes);
		} else {

			final double calories = metrics.caloriesIntake;

			final StringBuilder sb = new StringBuilder();
			// Zero or negative intake shows dashes rather than a formatted number; for example,
			// 0.0 gives the dashes string.
			if (calories > 0) {
				sb.append(EnergyUnit.format(calories, true, true, null));
			} else {
				sb.append(getViewContext().getString(R.string.general_dashes));
			}
			// Html.fromHtml renders any markup in the formatted energy text instead of showing it
			// literally.
			valueView.setText(Html.fromHtml(sb.toString()));

		}
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.view_indicator_generic_single_value;
	}

}
