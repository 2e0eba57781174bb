/*
 * Shows the distance covered so far and, when unlocked, opens the session metrics dialog on tap.
 * updateValue delegates to the static formatSummary, which takes the first available source: live
 * session metrics, then session totals, then a tracking-disabled placeholder.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivitySessionFragment;

public final class DistanceIndicator extends IndicatorBase {
    public static Spanned formatSummary(SessionMetrics sessionMetrics, SessionTotals sessionTotals, Context context) {
        if (sessionMetrics != null) {
            return Html.fromHtml(DistanceUnit.formatDistanceAuto(sessionMetrics.totalDistance(), true, true));
        }
        // Without metrics, the totals' weighted step count goes through the same distance
        // formatter; with neither object present the indicator shows the disabled text.
        return sessionTotals != null ? Html.fromHtml(DistanceUnit.formatDistanceAuto(sessionTotals.totalWeightedSteps(), true, true)) : disabledText(R.string.indicator_tracking_disabled, context);
    }

    @Override
    public final void refresh() {
        // Nothing opens while locked or before the indicator is attached to a grid.
        if (!this.locked && this.grid != null) {
            new ActivityStatsMetricsActivitySessionFragment().show(this.grid.activity.getSupportFragmentManager(), ActivityStatsMetricsActivitySessionFragment.TAG);
        }
    }

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        this.valueView.setText(formatSummary(sessionMetrics, sessionTotals, getViewContext()));
    }
}
