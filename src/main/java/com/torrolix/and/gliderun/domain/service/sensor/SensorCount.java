/*
 * Source of a battery level reading as an int.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public interface SensorCount {
	public abstract int getBatteryLevel();
}
