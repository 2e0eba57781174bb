package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.domain.Metric;

/**
 * Series of the session plots. The constant name is the key stored in the plot settings.
 */
public enum MetricType {
    speed(Metric.SPEED),
    altitude(Metric.ALTITUDE),
    heart_rate(Metric.HEART_RATE),
    pedometer_cadence(Metric.PEDOMETER_CADENCE),
    pedometer_vertical_oscillation(Metric.PEDOMETER_VERTICAL_OSCILLATION),
    pedometer_ground_contact_time(Metric.PEDOMETER_GROUND_CONTACT_TIME),
    crank_cadence(Metric.CRANK_CADENCE),
    wheel_cadence(Metric.WHEEL_CADENCE),
    power(Metric.POWER);

    /**
     * The series that the analytics (value frequency) plot offers.
     */
    public static final MetricType[] graphMetrics = {pedometer_cadence, pedometer_vertical_oscillation,
            pedometer_ground_contact_time, crank_cadence, wheel_cadence, heart_rate, power};

    public final int resourceId;

    MetricType(Metric metric) {
        this.resourceId = metric.labelResourceId;
    }
}
