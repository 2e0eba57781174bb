/*
 * Heart-rate contract: the current rate, plus presence and enable switches for sleep and
 * continuous monitoring.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public interface SensorStatus {
	public abstract boolean hasSleepMonitor();

	public abstract void setSleepMonitorEnabled(boolean enabled);

	public abstract void setContinuousMonitorEnabled(boolean visible);

	public abstract boolean isSleepMonitorEnabled();

	public abstract int getHeartRate();

	public abstract boolean isContinuousMonitorEnabled();

	public abstract boolean hasContinuousMonitor();
}
