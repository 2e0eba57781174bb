package com.torrolix.and.util;

import com.torrolix.and.gliderun.util.MapLayerConfig;
import com.torrolix.and.gliderun.util.MetricType;
import com.torrolix.and.gliderun.util.StatType;
import com.torrolix.and.gliderun.util.SummaryType;

public interface AppConstants {
	/**
	 * Read once when AppConstants is first used, so activityTypes must not be empty by then.
	 */
	int DEFAULT_MAP_TYPE = MapLayerConfig.activityTypes.get( 0 );
	/**
	 * These keys are space-separated names, fixed when the interface is first used.
	 */
	String DEFAULT_SESSION_PLOT_CONFIG = MetricType.altitude + " " + MetricType.crank_cadence + " " + MetricType.pedometer_cadence;
	String DEFAULT_FREQUENCY_CONFIG = MetricType.pedometer_cadence + " " + MetricType.heart_rate;
	String DEFAULT_STATS_DAY_PLOT_CONFIG = StatType.activity_state_sleep + " " + StatType.activity_state_sedentary + " " + StatType.activity_tracked + " " + StatType.activity_state_active + " ";
	String DEFAULT_STATS_PERIOD_PLOT_CONFIG = SummaryType.activity_state_sleep + " " + SummaryType.pedometer_step + " " + SummaryType.weight;
}
