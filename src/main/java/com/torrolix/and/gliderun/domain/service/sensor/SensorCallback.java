/*
 * Contract for a sensor that forwards phone notifications: it reports connection and notification
 * support, toggles system notifications and receives calls carrying an application's notification
 * configuration and two flags.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;

public interface SensorCallback {
	public abstract boolean isSystemNotificationEnabled();

	void setSystemNotificationEnabled(boolean inProgress);
	boolean isConnected();
	boolean supportsNotifications();

	void notifyCall(boolean active, NotificationApplicationConfiguration notificationApplicationConfiguration, boolean archive);
}
