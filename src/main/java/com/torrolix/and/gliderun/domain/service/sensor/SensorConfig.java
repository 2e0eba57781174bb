/*
 * Alarm settings contract for a sensor. Disconnection, sedentary and hydration alarms each have a
 * supported flag and accessors, with Options holding the sedentary and hydration settings.
 * getAlarmSetting reads one of getAlarmCount entries by index. configure sets a mode, an enable
 * flag, low and high bounds and nine boolean options in one call.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

import com.torrolix.and.gliderun.domain.service.settings.Options;

public interface SensorConfig {
	boolean isDisconnectionAlarmEnabled();

	String getAlarmSummary();

	void setDisconnectionAlarmEnabled(boolean enabled);

	Options getSedentaryAlarm();

	void setSedentaryAlarm(Options options);

	boolean isAlarmOptionsSupported();

	boolean isDisconnectionAlarmSupported();

	boolean isHydrationAlarmSupported();

	boolean isSedentaryAlarmSupported();

	boolean isSedentaryPauseSupported();

	void applyAlarms(boolean enabled);

	Options getHydrationAlarm();

	void setHydrationAlarm(Options options);

	int getAlarmCount();

	String getAlarmSetting(int index);

	void configure(int mode, boolean enabled, int low, int high, boolean option1, boolean option2, boolean option3, boolean option4, boolean option5, boolean option6,
			boolean option7, boolean option8, boolean option9);

}
