/*
 * Read-only cadence and cumulative revolution values for wheel and crank, which BikeCadenceSensor
 * fills from its ANT+ events.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public interface SensorMetrics {
	public abstract double getWheelCadence();

	public abstract double getCrankCadence();

	public abstract long getWheelRevolutions();

	public abstract long getCrankRevolutions();
}
