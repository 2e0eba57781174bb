package com.torrolix.and.gliderun.domain.service.sensor;

/**
 * One integer reading with availability, threshold, staleness and last update time.
 */
public interface SensorDataSource {
	int getValue();

	boolean hasValue();

	boolean isAvailable();

	void setAvailable(boolean available);

	void setValue(int value);

	void setThreshold(int threshold);

	boolean isStale();

	boolean isValid();

	long getLastUpdateTime();

}
