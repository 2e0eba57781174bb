/*
 * Connection states a sensor moves through, each carrying a connected flag and drawable and string
 * resources for display.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

import com.torrolix.and.gliderun.R;

public enum SensorState {
	/**
	 * Only CONNECTED and ACTIVE set connected to true, which AbstractSensor's isConnected and
	 * isAvailable return.
	 */
	NO(false, R.drawable.ic_action_cancel, R.string.sensor_state_not_present),
	CONNECTING_WAIT(false, R.drawable.ic_action_import_export, R.string.sensor_connecting_wait),
	CONNECTING(false, R.drawable.ic_action_import_export, R.string.sensor_state_connecting),
	CONNECTED(true, R.drawable.ic_fa_link, R.string.sensor_state_connected),
	ACTIVE(true, R.drawable.ic_fa_gears, R.string.sensor_state_active),
	DISCONNECTED(false, R.drawable.ic_fa_unlink, R.string.sensor_state_disconnected);

	public int labelRes;

	public boolean connected;

	public int iconRes;

	SensorState(boolean connected, int iconRes, int labelRes) {
		this.connected = connected;
		this.iconRes = iconRes;
		this.labelRes = labelRes;
	}
}
