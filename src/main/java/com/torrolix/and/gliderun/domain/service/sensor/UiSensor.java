package com.torrolix.and.gliderun.domain.service.sensor;

/**
 * A wristband whose screen shows a chosen set of values; SensorFragment reads and sets each.
 */
public interface UiSensor {
	boolean isBatteryShown();

	void setBatteryShown(boolean shown);

	boolean isCaloriesShown();

	void setCaloriesShown(boolean shown);

	boolean isStepsShown();

	void setStepsShown(boolean shown);

	boolean isDistanceShown();

	void setDistanceShown(boolean shown);

	boolean isDateShown();

	void setDateShown(boolean shown);

	boolean isHeartRateShown();

	void setHeartRateShown(boolean shown);
}
