package com.torrolix.and.gliderun.domain.service.sensor;

/**
 * Status contract: availability, enabled and visible switches, a status code and a validity check.
 */
public interface SensorStatus {
	public abstract boolean isStatusAvailable();

	public abstract void setStatusEnabled(boolean enabled);

	public abstract void setStatusVisible(boolean visible);

	public abstract boolean isStatusEnabled();

	public abstract int getStatusCode();

	public abstract boolean isStatusVisible();

	public abstract boolean isStatusValid();
}
