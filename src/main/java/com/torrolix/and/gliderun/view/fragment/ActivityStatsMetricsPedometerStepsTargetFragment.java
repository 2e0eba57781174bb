/*
 * Shows step progress toward a step target as a total/target pair and a clamped percentage,
 * reusing the target layout inherited from the abstract base class. onCreateView hides the
 * inherited action button and sets the steps icon, and showStats fills the text and passes the
 * percentage to updateChart.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.view.util.ViewUtils;

public class ActivityStatsMetricsPedometerStepsTargetFragment extends AbstractActivityStatsMetricsTargetFragment {
	public static final String logTag = ActivityStatsMetricsPedometerStepsTargetFragment.class.getSimpleName();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		actionButton.setVisibility(View.GONE);
		ViewUtils.setDrawable(plotText, Metric.PEDOMETER_STEPS);
		progressBar.setIndeterminate(true);

		return view;
	}

	@Override
	protected final Metric getMetric() {
		return Metric.PEDOMETER_STEPS_TARGET;
	}

	@Override
	public final void showStats(final SessionTotals zone, final SessionStats pollutedStats) {
		// Null totals or a negative target leave the view as it was.
		if (zone == null || zone.stepTarget < 0) {
			return;
		}

		double total = zone.getTotalSteps();
		double target = zone.stepTarget;
		// For example, 4,500 of 6,000 gives 75, and the int cast truncates, so 5,999 of 6,000
		// gives 99. A zero target yields infinity, or NaN when the total is also zero, which the
		// cast and clamp turn into 100 or 0.
		int value = (int) ((100.0 * (total)) / target);

		// After clamping, 9,000 of 6,000 (150) shows as 100.
		value = Math.max(0, value);
		value = Math.min(100, value);

		String percentageText = TextFormat.formatWithUnitSymbol(value, "%");
		plotText.setText(Html.fromHtml("<big><big><center><b>" + (long) total + "/" + ((long) target) + "</b></center></big></big><br/><center>" + (percentageText) + "</center>"));

		updateChart(Metric.PEDOMETER_STEPS, value);
	}

}
