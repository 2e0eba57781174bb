/*
 * Estimates pedometer distance. With live metrics it multiplies the combined step counts by the
 * stride length. Otherwise it uses the totals' weighted step figure directly as a distance. When
 * neither source is usable it shows the global-disabled text.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;

public final class PedometerDistanceIndicator extends IndicatorBase {

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        // The metrics branch is taken when either count is non-negative. For example, 1000
        // pedometer steps plus 200 sensor steps at a 0.8 m stride gives 960 m.
        if (sessionMetrics != null && (sessionMetrics.pedometerTotal >= 0 || sessionMetrics.sensorSteps.get() >= 0)) {
            long totalStepCount = sessionMetrics.pedometerTotal + sessionMetrics.sensorSteps.get();
            double distance = totalStepCount * sessionMetrics.getStrideLength();
            valueView.setText(Html.fromHtml(com.torrolix.and.gliderun.util.DistanceUnit.formatDistanceAuto(distance, true, true)));
        } else if (sessionTotals != null && (sessionTotals.getTotalSteps() >= 0)) {
            // The totals branch needs a non-negative step total, and formats totalWeightedSteps as
            // the distance with no stride multiplication here.
            double distance = sessionTotals.totalWeightedSteps();
            valueView.setText(Html.fromHtml(com.torrolix.and.gliderun.util.DistanceUnit.formatDistanceAuto(distance, true, true)));
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_global_disabled, getViewContext()));
        }
    }
}
