package com.torrolix.and.gliderun.domain.service.sensor;

/**
 * Open and close lifecycle for a device with a string address, plus an auto-reconnect flag.
 */
public interface ManagedSensor {
	void open();

	String getDeviceAddress();

	boolean isAutoReconnect();

	long getOpenedTime();

	void setAutoReconnect(boolean autoReconnect);

	void close();

	boolean isOpen();
}
