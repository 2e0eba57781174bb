/*
 * Shows the current moving state, either from the live session metrics or, when those are absent,
 * from the day's totals while they are active. If neither source applies it shows a
 * disabled-tracking message. updateValue is driven from outside with both sources, and either may
 * be null. A tap goes through refresh and opens the activity periods dialog.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityPeriodsFragment;
import com.torrolix.and.util.AppUtils;

public final class ActivityMovingIndicator extends IndicatorBase {

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        // Live metrics take priority over totals. In a debuggable build the metrics' mode is
        // appended after a space, so testers can see which mode produced the moving value.
        if (sessionMetrics != null) {
            if (AppUtils.isDebuggable()) {
                valueView.setText(String.valueOf(sessionMetrics.moving) + " " + sessionMetrics.mode);
            } else {
                valueView.setText(String.valueOf(sessionMetrics.moving));
            }
        } else if (sessionTotals != null && sessionTotals.active) {
            if (AppUtils.isDebuggable()) {
                valueView.setText(String.valueOf(sessionTotals.moving));
            } else {
                valueView.setText(String.valueOf(sessionTotals.moving));
            }
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }

    /**
     * Opens the activity periods dialog unless the indicator is locked; it needs a grid.
     */
    @Override
    public final void refresh() {
        if (!locked && grid != null && !locked && grid != null) {
            new ActivityStatsMetricsActivityPeriodsFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsActivityPeriodsFragment.TAG);
        }
    }
}
