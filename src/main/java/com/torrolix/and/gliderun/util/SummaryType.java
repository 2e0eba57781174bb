package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.domain.Metric;

/**
 * Series of the week, month and year plots. The constant name is the key stored in the plot
 * settings.
 */
public enum SummaryType {
    pedometer_step(Metric.PEDOMETER_STEPS),
    calories(Metric.CALORIES),
    calories_in(Metric.CALORIES_IN),
    hydration_in(Metric.HYDRATION),
    activity_state_active(Metric.ACTIVE_TIME),
    activity_state_sleep(Metric.SLEEP_TIME),
    weight(Metric.WEIGHT);

    public final Metric key;

    SummaryType(Metric key) {
        this.key = key;
    }
}
