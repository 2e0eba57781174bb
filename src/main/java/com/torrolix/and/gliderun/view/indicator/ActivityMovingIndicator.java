package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityPeriodsFragment;
import com.torrolix.and.util.AppUtils;

public final class ActivityMovingIndicator extends IndicatorBase {

    @Override
    public final void updateValues(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        // Live session metrics take priority. Totals are used only while their session is active;
        // otherwise the tracking-disabled text shows.
        if (sessionMetrics != null) {
            // Debuggable builds append the metrics mode after the moving flag.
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
            valueView.setText(getDisabledText(R.string.indicator_tracking_disabled, getContext()));
        }
    }

    /**
     * Opens the activity periods dialog only when none is showing and a host exists.
     */
    @Override
    public final void refresh() {
        if (!showing && host != null && !showing && host != null) {
            new ActivityStatsMetricsActivityPeriodsFragment().show(host.activity.getSupportFragmentManager(), ActivityStatsMetricsActivityPeriodsFragment.FRAGMENT_TAG);
        }
    }
}
