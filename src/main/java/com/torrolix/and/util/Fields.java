package com.torrolix.and.util;

import com.torrolix.and.gliderun.util.MapLayerConfig;
import com.torrolix.and.gliderun.util.MetricType;
import com.torrolix.and.gliderun.util.StatType;
import com.torrolix.and.gliderun.util.SummaryType;

public interface Fields {
	/**
	 * Read once when Fields is first used, so activityTypes must not be empty by then.
	 */
	int initialValue = MapLayerConfig.activityTypes.get( 0 );
	/**
	 * These keys are space-separated names, fixed when the interface is first used.
	 */
	String altitudeCadenceKey = MetricType.altitude + " " + MetricType.crank_cadence + " " + MetricType.pedometer_cadence;
	String cadenceHeartKey    = MetricType.pedometer_cadence + " " + MetricType.heart_rate;
	String activityStateKey   = StatType.activity_state_sleep + " " + StatType.activity_state_sedentary + " " + StatType.activity_tracked + " " + StatType.activity_state_active + " ";
	String stepWeightKey      = SummaryType.activity_state_sleep + " " + SummaryType.pedometer_step + " " + SummaryType.weight;
}
