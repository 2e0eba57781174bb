/*
 * Binds each day-plot series to the Metric whose values it draws, reached through key.
 */
package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.domain.Metric;

/**
 * Series of the day plot. The constant name is the key stored in the plot settings.
 */
public enum StatType {
    activity_intensity(Metric.ACTIVITY_INTENSITY),
    activity_state_active(Metric.ACTIVITY_STATE_ACTIVE),
    activity_state_sedentary(Metric.ACTIVITY_STATE_SEDENTARY),
    activity_state_sleep(Metric.ACTIVITY_STATE_SLEEP),
    activity_tracked(Metric.ACTIVITY_TRACKED),
    pedometer_step(Metric.PEDOMETER_STEPS),
    heart_rate(Metric.HEART_RATE),
    calories_in(Metric.CALORIES_IN),
    hydration_in(Metric.HYDRATION),
    glucose(Metric.GLUCOSE),
    temperature(Metric.TEMPERATURE),
    blood_pressure_systolic(Metric.BLOOD_PRESSURE_SYSTOLIC),
    blood_pressure_diastolic(Metric.BLOOD_PRESSURE_DIASTOLIC);

    /**
     * Several constant names match SummaryType constants, but their metrics can differ:
     * activity_state_sleep is ACTIVITY_STATE_SLEEP here and SLEEP_TIME there.
     */
    public final Metric key;

    StatType(Metric key) {
        this.key = key;
    }
}
