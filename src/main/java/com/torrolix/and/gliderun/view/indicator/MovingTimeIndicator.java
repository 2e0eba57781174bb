/*
 * Formats the moving time for display, and opens the activity periods dialog on tap when the
 * indicator is unlocked and placed in a grid. Live session metrics are used when present.
 * Otherwise the day's totals are used, extended by any moving period still in progress. If neither
 * is available it shows disabled-tracking text.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityPeriodsFragment;

public final class MovingTimeIndicator extends IndicatorBase {

    /**
     * Static and independent of instance state. The context is needed only to build the disabled
     * text.
     */
    public static Spanned formatTime(SessionMetrics sessionMetrics, SessionTotals sessionTotals, Context context) {
        if (sessionMetrics != null) {
            return Html.fromHtml(com.torrolix.and.gliderun.util.TimeFormat.formatHmsFromMillis(sessionMetrics.getMovingTime(), false, true));
        }
        // For example, with movingTime 600000 ms, moving true, and lastDate2 30 s ago, 630000 ms
        // is formatted. When moving is false, or lastDate2 is null, only the stored total is
        // shown.
        if (sessionTotals != null) {
            long time = sessionTotals.movingTime;
            // Add the still running moving period
            if (sessionTotals.moving && sessionTotals.lastDate2 != null) {
                time += System.currentTimeMillis() - sessionTotals.lastDate2.getTime();
            }
            return Html.fromHtml(com.torrolix.and.gliderun.util.TimeFormat.formatHmsFromMillis(time, false, true));
        }
        return disabledText(R.string.indicator_tracking_disabled, context);
    }

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        valueView.setText(formatTime(sessionMetrics, sessionTotals, getViewContext()));
    }

    @Override
    public final void refresh() {
        if (!locked && grid != null) {
            new ActivityStatsMetricsActivityPeriodsFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsActivityPeriodsFragment.TAG);
        }
    }
}
