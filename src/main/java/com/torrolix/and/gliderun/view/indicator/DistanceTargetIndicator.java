/*
 * Shows the distance left to the session's distance target, with the percentage reached in small
 * text, and fills a single-segment bar to that percentage. The distance covered is taken from the
 * session's weighted step total. Refresh opens the distance target fragment unless the indicator
 * is locked or has no grid.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsDistanceTargetFragment;
import com.torrolix.and.gliderun.view.widget.StackedBarView;
import com.torrolix.and.view.util.ViewUtils;

public final class DistanceTargetIndicator extends IndicatorBase {
    private ViewGroup plotContainer;
    private StackedBarView plotView;

    @Override
    public final void refresh() {
        if (!this.locked && this.grid != null) {
            new ActivityStatsMetricsDistanceTargetFragment().show(this.grid.activity.getSupportFragmentManager(), ActivityStatsMetricsDistanceTargetFragment.TAG);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, Bundle bundle, Context context) {
        View onCreateView = super.onCreateView(layoutInflater, bundle, context);
        this.plotContainer = (ViewGroup) onCreateView.findViewById(R.id.indicator_value_plot);
        // Each call builds a fresh StackedBarView and adds it to the plot container found in the
        // newly created view.
        if (this.plotView != null) {
            this.plotContainer.removeView(this.plotView);
        }
        this.plotView = new StackedBarView(getViewContext());
        // The bar's background uses the indicator's own colour resource.
        this.plotView.backgroundColor = getViewContext().getResources().getColor(getColorResId());
        this.plotContainer.addView(this.plotView);
        return onCreateView;
    }

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        // The disabled text shows for a null totals object or a negative step count. The
        // empty-goal text shows when the target is zero or below.
        if (sessionTotals == null || sessionTotals.getTotalSteps() < 0) {
            this.valueView.setText(disabledText(R.string.indicator_tracking_global_disabled, getViewContext()));
        } else if (sessionTotals.distanceTarget <= 0.0d) {
            this.valueView.setText(disabledText(R.string.goal_empty, getViewContext()));
        } else {
            double totalWeightedSteps = sessionTotals.totalWeightedSteps();
            // Worked example: a target of 5000 and a weighted total of 1250 give 3750 remaining
            // and 25%. If the total goes past the target, the text shows the excess with "+" and
            // the percentage stays at 100.
            double d = sessionTotals.distanceTarget - totalWeightedSteps;
            // The int cast truncates, and the result is clamped to 0..100 so the bar never
            // overflows.
            int max = Math.max(0, Math.min(100, (int) ((100.0d * totalWeightedSteps) / sessionTotals.distanceTarget)));
            if (d > 0.0d) {
                this.valueView.setText(Html.fromHtml(DistanceUnit.formatDistanceAuto(d, true, true) + " <small><small><small>" + TextFormat.formatWithUnitSymbol(max, "%") + "</small></small></small>"));
            } else {
                this.valueView.setText(Html.fromHtml("+" + DistanceUnit.formatDistanceAuto(-d, true, true) + " <small><small><small>" + TextFormat.formatWithUnitSymbol(max, "%") + "</small></small></small>"));
            }
            // Only this branch redraws the bar; the two disabled branches leave it as it was.
            this.plotView.clearSegments();
            // A total of 100 makes the single segment's length equal to the percentage.
            this.plotView.total = 100.0d;
            this.plotView.addSegment(max, ViewUtils.getBrightColor(Metric.DISTANCE));
            this.plotView.invalidate();
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.view_indicator_generic_single_value_progress_plot;
    }
}
