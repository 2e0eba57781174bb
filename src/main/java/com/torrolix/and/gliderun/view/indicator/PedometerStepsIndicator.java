/*
 * Shows the step count, taken from live metrics when present and otherwise from the day's totals,
 * with disabled-tracking text as the fallback. Tapping an unlocked indicator that sits in a grid
 * opens the pedometer dialog.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsPedometerFragment;

public final class PedometerStepsIndicator extends IndicatorBase {

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            // sensorSteps is read through get() once, so the check and the sum below use the same
            // snapshot.
            int totalStepCount = sessionMetrics.sensorSteps.get();
            // Dashes show only when both counts are negative; otherwise the non-negative counts are summed.
            if (sessionMetrics.pedometerTotal < 0 && totalStepCount < 0) {
                valueView.setText(R.string.general_dashes);
            } else {
                // For example, pedometerTotal 800 with sensor steps at -1 shows 800, because each
                // negative count is clamped to 0 before adding.
                valueView.setText(String.valueOf(Math.max(0, sessionMetrics.pedometerTotal) + Math.max(0, totalStepCount)));
            }
        } else if (sessionTotals != null && sessionTotals.getTotalSteps() >= 0) {
            valueView.setText(String.valueOf(sessionTotals.getTotalSteps()));
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }

    @Override
    public final void refresh() {
        // Opens the pedometer dialog unless the indicator is locked; it needs a grid.
        if (!locked && grid != null) {
            new ActivityStatsMetricsPedometerFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsPedometerFragment.FRAGMENT_TAG);
        }
    }
}
