package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.util.ApplicationHolder;

/**
 * Cadence comes from crankCadence. A null reading never alerts.
 */
public final class AlertCadence extends AlertThreshold {
    public AlertCadence(double minValue, double maxValue, boolean sound, boolean popup, boolean speech, boolean led) {
        super(minValue, maxValue, sound, popup, speech, led);
    }

    @Override
    public final Double getMetric(SessionMetrics activityMetrics) {
        return activityMetrics.crankCadence;
    }

    /**
     * The text is built from localized strings each time a limit is crossed, so it follows the
     * current locale.
     */
    @Override
    public final String getUnderTargetMessage() {
        return ApplicationHolder.application.getString(R.string.metric_cadence_smart) + " " + ApplicationHolder.application.getString(R.string.global_under_target);
    }

    @Override
    public final String getOverTargetMessage() {
        return ApplicationHolder.application.getString(R.string.metric_cadence_smart) + " " + ApplicationHolder.application.getString(R.string.global_over_target);
    }
}
