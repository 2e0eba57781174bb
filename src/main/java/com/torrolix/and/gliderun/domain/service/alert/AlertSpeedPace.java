package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.util.ApplicationHolder;

/**
 * Compares getSpeed against the limits, with the over limit inclusive. A null speed never counts
 * toward the streak.
 */
public final class AlertSpeedPace extends AlertThreshold {
    public AlertSpeedPace(double minValue, double maxValue, boolean sound, boolean popup, boolean speech, boolean led) {
        super(minValue, maxValue, sound, popup, speech, led);
    }

    @Override
    public final Double getMetric(SessionMetrics activityMetrics) {
        return activityMetrics.getSpeed();
    }

    @Override
    public final String getUnderTargetMessage() {
        return ApplicationHolder.application.getString(R.string.metric_speed) + " " + ApplicationHolder.application.getString(R.string.global_under_target);
    }

    @Override
    public final String getOverTargetMessage() {
        return ApplicationHolder.application.getString(R.string.metric_speed) + " " + ApplicationHolder.application.getString(R.string.global_over_target);
    }
}
