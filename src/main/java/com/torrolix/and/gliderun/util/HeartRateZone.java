/*
 * Classifies a heart rate into a training zone by its share of the maximum heart rate. Each zone
 * carries a string resource for its label and a Metric for its range.
 */
package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;

public enum HeartRateZone {
	performance(R.string.metric_heartrate_zone_maximum, Metric.HEART_RATE_ZONE_MAX_RANGE),
	hard(R.string.metric_heartrate_zone_hard, Metric.HEART_RATE_ZONE_HARD_RANGE),
	moderate(R.string.metric_heartrate_zone_moderate, Metric.HEART_RATE_ZONE_MODERATE_RANGE),
	light(R.string.metric_heartrate_zone_light, Metric.HEART_RATE_ZONE_LIGHT_RANGE),
	very_light(R.string.metric_heartrate_zone_very_light, Metric.HEART_RATE_ZONE_VERY_LIGHT_RANGE),
	rest(R.string.metric_heartrate_zone_rest, Metric.HEART_RATE_ZONE_REST_RANGE),
	none(R.string.general_dashes, Metric.HEART_RATE_ZONE_REST_RANGE);

	public final int labelRes;
	public final Metric range;

	HeartRateZone(int labelRes, Metric range) {
		this.labelRes = labelRes;
		this.range = range;
	}

	public static HeartRateZone zoneFor(int heartRate, int maximumHeartRate) {
		HeartRateZone ret;

		// Readings under 30 count as no reading before any share is checked. The checks then run
		// from the highest share down and the first match wins. With a maximum of 190, 171 is
		// performance (0.90 * 190 = 171), 160 is hard, 100 is very light (95 to 113) and 90 is
		// rest. A maximum of 0 puts every reading of 30 or more in performance.
		if (heartRate < 30) {
			ret = none;
		} else if (heartRate >= 0.90 * maximumHeartRate) {
			ret = performance;
		} else if (heartRate >= 0.80 * maximumHeartRate) {
			ret = hard;
		} else if (heartRate >= 0.70 * maximumHeartRate) {
			ret = moderate;
		} else if (heartRate >= 0.60 * maximumHeartRate) {
			ret = light;
		} else if (heartRate >= 0.50 * maximumHeartRate) {
			ret = very_light;
		} else {
			ret = rest;
		}
		return ret;
	}
}
