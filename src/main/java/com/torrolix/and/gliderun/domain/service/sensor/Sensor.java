/*
 * Common contract the sensor host works with. It covers lifecycle calls (reset, activate,
 * deactivate, stop, release), periodic checkTimeout, state and status queries, one capability flag
 * per metric, and operations created from BtleCommand values. AbstractSensor supplies defaults for
 * most of it, leaving names, connection type and activate to concrete sensors.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

import android.content.Context;

import com.torrolix.and.gliderun.domain.service.ble.BtleCommand;

import java.util.List;

public interface Sensor {
	void checkTimeout();

	void appendStatus(StringBuilder result, String def, String suffix, boolean format, boolean first);

	boolean isEnabled();

	int getUpdateIntervalMillis();

	SensorState getState();

	String getSensorName();

	String getDisplayName(Context context);

	ConnectionType getConnectionType();

	void activate();
		
	void deactivate();
	
	boolean supportsPower();

	boolean supportsHeartRate();

	boolean supportsCadence();

	boolean supportsSpeed();

	boolean supportsBattery();

	boolean supportsDistance();


	boolean supportsCalories();

	boolean supportsTemperature();
	
	void reset();

	void pushOperation(SensorOperation op);
	
	List<BtleCommand> getOperations();
	
	SensorOperation createOperation(BtleCommand op);
	
	void stop();
	
	void release();
	
	boolean isConnected();

	int getPriority();

	boolean isAvailable();

	String getDebugInfo();
}
