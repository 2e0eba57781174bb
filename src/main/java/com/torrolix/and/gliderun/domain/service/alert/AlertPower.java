package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.util.ApplicationHolder;

/**
 * Power limits use the shared five-sample streak rule. A null power reading never counts toward
 * it.
 */
public final class AlertPower extends AlertThreshold {
    public AlertPower(double minValue, double maxValue, boolean sound, boolean popup, boolean speech, boolean led) {
        super(minValue, maxValue, sound, popup, speech, led);
    }

    @Override
    public final Double getMetric(SessionMetrics activityMetrics) {
        return activityMetrics.power;
    }

    @Override
    public final String getUnderTargetMessage() {
        return ApplicationHolder.application.getString(R.string.metric_power) + " " + ApplicationHolder.application.getString(R.string.global_under_target);
    }

    @Override
    public final String getOverTargetMessage() {
        return ApplicationHolder.application.getString(R.string.metric_power) + " " + ApplicationHolder.application.getString(R.string.global_over_target);
    }
}
