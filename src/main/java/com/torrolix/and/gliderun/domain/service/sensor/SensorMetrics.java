package com.torrolix.and.gliderun.domain.service.sensor;

/**
 * Speed, cadence and cumulative totals read back from a sensor.
 */
public interface SensorMetrics {
	public abstract double getSpeed();

	public abstract double getCadence();

	public abstract long getCumulativeTime();

	public abstract long getCumulativeRevolutions();
}
