package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.util.ApplicationHolder;

/**
 * Under and over limits apply to the current heart rate.
 */
public class AlertHeartRate extends AlertThreshold {
    private final static String TAG = "g";

    public AlertHeartRate(double minValue, double maxValue, boolean sound, boolean popup, boolean speech, boolean led) {
        super(minValue, maxValue, sound, popup, speech, led);
    }

    @Override
    public final Double getMetric(SessionMetrics activityMetrics) {
        // Values that fail isValidHeartRate become null, which makes the threshold check skip the
        // sample without touching its streak.
        return SessionMetrics.isValidHeartRate(activityMetrics.heartRate) ? (double) activityMetrics.heartRate : null;
    }

    @Override
    public final String getUnderTargetMessage() {
        return ApplicationHolder.application.getString(R.string.metric_heartrate) + " " + ApplicationHolder.application.getString(R.string.global_under_target);
    }

    @Override
    public final String getOverTargetMessage() {
        return ApplicationHolder.application.getString(R.string.metric_heartrate) + " " + ApplicationHolder.application.getString(R.string.global_over_target);
    }

    /**
     * Uses a separate vibration pattern from the other alerts.
     */
    @Override
    public final NotificationApplicationConfiguration getNotificationConfig() {
        return NotificationApplicationConfiguration.DEFAULT_VIBRATION_HR;
    }
}
