package com.torrolix.and.gliderun.domain.service.sensor;

import com.torrolix.and.gliderun.domain.service.settings.Options;

/**
 * Per-sensor alert settings with primary and secondary option sets, each switched on separately.
 */
public interface SensorConfig {
	boolean isPrimaryEnabled();

	String getTitle();

	void setPrimaryEnabled(boolean enabled);

	Options getPrimaryOptions();

	void setPrimaryOptions(Options options);

	boolean isAlertEnabled();

	boolean isSoundEnabled();

	boolean isVibrationEnabled();

	boolean isDisplayEnabled();

	boolean isSecondaryEnabled();

	void setSecondaryEnabled(boolean enabled);

	Options getSecondaryOptions();

	void setSecondaryOptions(Options options);

	int getMode();

	String getTitle(int index);

	/**
	 * Applies mode, enabled flag, low and high values and nine flags in one call.
	 */
	void configure(int mode, boolean enabled, int low, int high, boolean option1, boolean option2, boolean option3, boolean option4, boolean option5, boolean option6,
			boolean option7, boolean option8, boolean option9);

}
