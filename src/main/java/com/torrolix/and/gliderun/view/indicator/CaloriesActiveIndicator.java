package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityCaloriesFragment;

public final class CaloriesActiveIndicator extends IndicatorBase {

	@Override
	public final void updateValue(SessionTotals total, SessionMetrics metrics) {

		// The difference is clamped at zero, e.g. 300 minus 500 shows 0 rather than -200.
		valueView.setText(metrics != null ? Html.fromHtml(EnergyUnit.format(Math.max(0, metrics.totalCalories() - metrics.getTrackAverage()), true, true, null))
				: total != null ? Html.fromHtml(EnergyUnit.format(Math.max(0, total.calories - total.getAverageSpeed()), true, true, null))
						: disabledText(R.string.indicator_tracking_disabled, getViewContext()));
	}

	/**
	 * The dialog opens only when the indicator is not locked and is attached to a grid.
	 */
	@Override
	public final void refresh() {
		if (!locked && grid != null) {
			ActivityStatsMetricsActivityCaloriesFragment dialog = new ActivityStatsMetricsActivityCaloriesFragment();
			dialog.show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsActivityCaloriesFragment.TAG);
		}
	}

}
