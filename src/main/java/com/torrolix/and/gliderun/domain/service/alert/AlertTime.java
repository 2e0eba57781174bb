package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.view.util.ViewUtils;

/**
 * The long step is used as a double, and the track time it is compared with is treated as
 * milliseconds.
 */
public final class AlertTime extends AlertStep {
    public AlertTime(long stepSize, boolean sound, boolean popup, boolean speech, boolean led) {
        super(stepSize, sound, popup, speech, led);
    }

    @Override
    public final double getMetric(SessionMetrics activityMetrics) {
        return activityMetrics.getTrackTime();
    }

    @Override
    public final String formatMessage(double value) {
        // Dividing by 60000 gives minutes, so 1800000 ms shows as 30.
        return ApplicationHolder.application.getString(R.string.target_time_message, ViewUtils.formatNumberWithDigits(value / (60d * 1000d), 1, 0));
    }
}
