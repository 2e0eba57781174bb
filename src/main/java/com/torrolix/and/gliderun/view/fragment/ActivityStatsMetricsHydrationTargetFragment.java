/*
 * Shows today's hydration intake as a share of the daily hydration target, using widgets inherited
 * from AbstractActivityStatsMetricsTargetFragment. Unlike the calorie and distance variants, this
 * one needs both arguments of showStats. The intake comes from the day's SessionStats and the
 * target from SessionTotals.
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
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.view.util.ViewUtils;

/**
 * Today's hydration against the daily hydration target.
 */
public class ActivityStatsMetricsHydrationTargetFragment extends AbstractActivityStatsMetricsTargetFragment {
    public static final String TAG = ActivityStatsMetricsHydrationTargetFragment.class.getSimpleName();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inherited widgets exist only after the superclass has built the view, so this call
        // comes first.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        actionButton.setVisibility(View.GONE);
        ViewUtils.setDrawable(plotText, Metric.HYDRATION);
        // Not changed in this class, so it stays indeterminate when showStats returns early.
        progressBar.setIndeterminate(true);

        return view;
    }

    @Override
    protected final Metric getMetric() {
        return Metric.HYDRATION_TARGET;
    }

    @Override
    final void showStats(final SessionTotals totals, final SessionStats today) {
        // Without a positive target there is no progress to show.
        if (totals == null || today == null || !(totals.hydrationTarget > 0)) {
            // A null today is also rejected, because the intake is read from it. A NaN target
            // fails the negated test too.
            return;
        }

        // The intake and target come from two different objects but are divided directly, so both
        // must be in the same unit.
        double total = today.hydrationIntake;
        double target = totals.hydrationTarget;
        // Truncated toward zero and clamped to 0..100, so the chart never overfills: 1500 of 2000
        // gives 75, and 2400 of 2000 gives 100.
        int value = Math.max(0, Math.min(100, (int) ((100.0 * total) / target)));

        String percentageText = TextFormat.formatWithUnitSymbol(value, "%");
        // Both values are formatted in the preferred measure unit, looked up separately for each
        // side.
        plotText.setText(Html.fromHtml("<big><big><center><b>" + MeasureUnit.formatWithUnit(total, MeasureUnit.getPreferred(), true, true) + "/" + MeasureUnit.formatWithUnit(target, MeasureUnit.getPreferred(), true, true) + "</b></center></big></big><br/><center>" + percentageText + "</center>"));

        // The chart key is HYDRATION, while getMetric reports HYDRATION_TARGET.
        updateChart(Metric.HYDRATION, value);
    }
}
