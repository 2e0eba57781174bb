/*
 * Shows how far the step count is from the step target, both as a number with a percentage and as
 * a single-segment progress bar. onCreateView builds the bar inside the inflated layout,
 * updateValue fills the text and the bar from session totals, and refresh opens the step target
 * dialog unless locked.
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
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsPedometerStepsTargetFragment;
import com.torrolix.and.gliderun.view.widget.StackedBarView;
import com.torrolix.and.view.util.ViewUtils;

public final class PedometerStepsTargetIndicator extends IndicatorBase {
    private ViewGroup plotContainer;

    private StackedBarView progressPlot;

    @Override
    public final int getLayoutResId() {
        return R.layout.view_indicator_generic_single_value_progress_plot;
    }

    @Override
    public final void refresh() {
        // When locked is set, refresh does nothing. Otherwise it opens the step target dialog,
        // but only while attached to a grid.
        if (locked) return;

        if (grid != null) {
            new ActivityStatsMetricsPedometerStepsTargetFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsPedometerStepsTargetFragment.logTag);
        }
    }

    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        // A null totals object or a negative step count means step tracking is off. A target of
        // zero or less means no goal is set.
        if (sessionTotals != null && sessionTotals.getTotalSteps() >= 0) {
            if (sessionTotals.stepTarget <= 0) {
                valueView.setText(disabledText(R.string.goal_empty, getViewContext()));
            } else {
                long totalSteps = sessionTotals.getTotalSteps();
                // The integer percentage is clamped to 0..100: 7500 of 10000 steps gives 75, while
                // 12000 of 10000 gives 120, which is capped at 100.
                int percentSteps = Math.max(0, Math.min(100, (int) (100 * totalSteps / sessionTotals.stepTarget)));
                long stepsGap = sessionTotals.stepTarget - totalSteps;

                // A positive gap shows the steps still needed, for example 2500 with 75%. Once the
                // target is met or passed, it shows the surplus with a plus sign, for example
                // +2000 with 100%.
                if (stepsGap > 0) {
                    valueView.setText(Html.fromHtml(stepsGap + " <small><small><small>" + TextFormat.formatWithUnitSymbol(percentSteps, "%") + "</small></small></small>"));
                } else {
                    valueView.setText(Html.fromHtml("+" + (-stepsGap) + " <small><small><small>" + TextFormat.formatWithUnitSymbol(percentSteps, "%") + "</small></small></small>"));
                }
                // The bar is rebuilt from scratch on each update with a fixed total of 100, so the
                // percentage is its only segment.
                progressPlot.clearSegments();
                progressPlot.total = 100;
                progressPlot.addSegment(percentSteps, ViewUtils.getBrightColor(Metric.PEDOMETER_STEPS));
                progressPlot.invalidate();
            }
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_global_disabled, getViewContext()));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, Context context) {
        View view = super.onCreateView(inflater, savedInstanceState, context);

        plotContainer = view.findViewById(R.id.indicator_value_plot);

        // A bar made by an earlier onCreateView call is removed from the container before a fresh
        // one is built with this indicator's background color.
        if (progressPlot != null) {
            plotContainer.removeView(progressPlot);
        }

        progressPlot = new StackedBarView(getViewContext());
        progressPlot.backgroundColor = getViewContext().getResources().getColor(getColorResId());

        plotContainer.addView(progressPlot);

        return view;
    }
}
