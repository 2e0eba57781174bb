/*
 * Shows today's distance on foot as a share of the daily distance target, using widgets inherited
 * from AbstractActivityStatsMetricsTargetFragment. onCreateView prepares them once. showStats then
 * reads both values from the SessionTotals it is given and ignores the SessionStats argument.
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
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.view.util.ViewUtils;

/**
 * Today's distance on foot (the weighted step total) against the daily distance target.
 */
public class ActivityStatsMetricsDistanceTargetFragment extends AbstractActivityStatsMetricsTargetFragment {
    public static final String TAG = ActivityStatsMetricsDistanceTargetFragment.class.getSimpleName();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inherited widgets exist only after the superclass has built the view, so this call
        // comes first.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        actionButton.setVisibility(View.GONE);
        ViewUtils.setDrawable(plotText, Metric.DISTANCE);
        // Not changed in this class, so it stays indeterminate when showStats returns early.
        progressBar.setIndeterminate(true);

        return view;
    }

    @Override
    protected final Metric getMetric() {
        return Metric.PEDOMETER_DISTANCE_TARGET;
    }

    @Override
    final void showStats(final SessionTotals totals, final SessionStats today) {
        // Without a positive target there is no progress to show.
        if (totals == null || !(totals.distanceTarget > 0)) {
            // The negated test also rejects a NaN target, and the text and chart keep their last
            // values.
            return;
        }

        // The amount is the weighted step total, not a distance field, and it is divided by the
        // distance target as is.
        double total = totals.totalWeightedSteps();
        double target = totals.distanceTarget;
        // Truncated toward zero and clamped to 0..100, so the chart never overfills: 1500 of 2000
        // gives 75, and 2400 of 2000 gives 100.
        int value = Math.max(0, Math.min(100, (int) ((100.0 * total) / target)));

        String percentageText = TextFormat.formatWithUnitSymbol(value, "%");
        // Both amounts go through formatDistanceAuto with the same flags, so they read as
        // total/target, with the percent on the next line.
        plotText.setText(Html.fromHtml("<big><big><center><b>" + DistanceUnit.formatDistanceAuto(total, true, true) + "/" + DistanceUnit.formatDistanceAuto(target, true, true) + "</b></center></big></big><br/><center>" + percentageText + "</center>"));

        // The chart key is DISTANCE, while getMetric reports PEDOMETER_DISTANCE_TARGET.
        updateChart(Metric.DISTANCE, value);
    }
}
