package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;

/**
 * Returns true when a notification should fire; getMessage then holds its text. Shown
 * implementations return false whenever relaxFrequencyControl is true.
 */
public interface Alert {
    public boolean evaluate(SessionMetrics metrics, boolean relaxFrequencyControl);

    public String getMessage();

    public boolean isVibrate();

    public boolean isToast();

    public boolean isTone();

    public boolean isSpeak();

    public NotificationApplicationConfiguration getNotificationConfig();
}
