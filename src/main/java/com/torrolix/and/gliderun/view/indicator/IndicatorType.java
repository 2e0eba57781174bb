/*
 * Catalogs every indicator the grid can offer. Each constant pairs a label, icon and color
 * resource with the Indicator subclass that renders it, plus one or two categories used for
 * grouping. Most constants take their resources from a Metric. A few supply raw resource ids
 * directly. forCategory filters the constants into a category's list by checking both category
 * slots.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;

import java.util.ArrayList;
import java.util.List;

public enum IndicatorType {
    /**
     * BLANK, EMPTY, the two wearable entries and PARTNER_DISTANCE use the explicit-resource
     * constructor, so they have no Metric behind them and never have a secondary category.
     */
    BLANK(R.string.indicator_blank, R.drawable.empty, R.color.app_default, EmptyLabelIndicator.class, IndicatorCategory.OTHER),
    EMPTY(R.string.indicator_empty, R.drawable.ic_action_warning, R.color.app_default, ActivityStatsIndicator.class, IndicatorCategory.OTHER),
    WEARABLE_BATTERY(R.string.indicator_wearable_battery, R.drawable.ic_action_battery, R.color.app_power, WearableBatteryIndicator.class, IndicatorCategory.SENSOR),
    WEARABLE_SYNCHRONIZATION(R.string.indicator_wearable_synchronization, R.drawable.ic_action_import_export, R.color.app_weight, WearableSynchronizationIndicator.class, IndicatorCategory.SENSOR),

    /**
     * Metric-based constants copy the label, icon and color from the Metric. The fourth argument
     * is an optional second category; null means the type is listed under its primary category
     * only.
     */
    TOTAL_TIME(Metric.TIME_TOTAL, TotalTimeIndicator.class, IndicatorCategory.SESSION, null),
    MOVING_TIME(Metric.TIME_MOVING, MovingTimeIndicator.class, IndicatorCategory.SESSION, null),
    /**
     * DISTANCE has a secondary category, so it appears in both the SESSION and the HEALTH lists
     * returned by forCategory.
     */
    DISTANCE(Metric.DISTANCE, DistanceIndicator.class, IndicatorCategory.SESSION, IndicatorCategory.HEALTH),
    DISTANCE_TARGET(Metric.DISTANCE_TARGET, DistanceTargetIndicator.class, IndicatorCategory.HEALTH, null),
    DISTANCE_LOCATION(Metric.DISTANCE_LOCATION, DistanceLocationIndicator.class, IndicatorCategory.LOCATION, null),
    SPEED(Metric.SPEED, SpeedIndicator.class, IndicatorCategory.SESSION, null),
    SPEED_AVERAGE(Metric.SPEED_AVERAGE, SpeedAverageIndicator.class, IndicatorCategory.SESSION, null),
    SPEED_AVERAGE_MOVING(Metric.SPEED_AVERAGE_MOVING, SpeedAverageMovingIndicator.class, IndicatorCategory.SESSION, null),
    SPEED_INSTANT(Metric.SPEED_INSTANT, SpeedInstantIndicator.class, IndicatorCategory.SESSION, null),
    SPEED_GPS(Metric.SPEED_GPS, GpsSpeedIndicator.class, IndicatorCategory.LOCATION, null),
    PACE(Metric.PACE, PaceIndicator.class, IndicatorCategory.SESSION, null),
    PACE_INSTANT(Metric.PACE_INSTANT, PaceInstantIndicator.class, IndicatorCategory.SESSION, null),
    SMART_CADENCE(Metric.SMART_CADENCE, SmartCadenceIndicator.class, IndicatorCategory.SESSION, null),

    PEDOMETER_CADENCE(Metric.PEDOMETER_CADENCE, PedometerCadenceIndicator.class, IndicatorCategory.SESSION, null),
    PEDOMETER_STEPS(Metric.PEDOMETER_STEPS, PedometerStepsIndicator.class, IndicatorCategory.SESSION, IndicatorCategory.HEALTH),
    PEDOMETER_STEPS_TARGET(Metric.PEDOMETER_STEPS_TARGET, PedometerStepsTargetIndicator.class, IndicatorCategory.HEALTH, null),
    PEDOMETER_DISTANCE(Metric.PEDOMETER_DISTANCE, PedometerDistanceIndicator.class, IndicatorCategory.SESSION, null),
    PEDOMETER_SPEED(Metric.PEDOMETER_SPEED, PedometerSpeedIndicator.class, IndicatorCategory.SESSION, null),
    PEDOMETER_GROUND_CONTACT_TIME(Metric.PEDOMETER_GROUND_CONTACT_TIME, PedometerGroundContactTimeIndicator.class, IndicatorCategory.SESSION, null),
    PEDOMETER_VERTICAL_OSCILLATION(Metric.PEDOMETER_VERTICAL_OSCILLATION, PedometerVerticalOscillationIndicator.class, IndicatorCategory.SESSION, null),
    STRIDE(Metric.STRIDE, StrideIndicator.class, IndicatorCategory.SESSION, null),
    PEDOMETER_SENSOR_STEPS(Metric.PEDOMETER_SENSOR_STEPS, PedometerSensorStepsIndicator.class, IndicatorCategory.SENSOR, null),

    CRANK_CADENCE(Metric.CRANK_CADENCE, CrankCadenceIndicator.class, IndicatorCategory.SESSION, null),
    CRANK_REVOLUTION(Metric.CRANK_REVOLUTION, CrankRevolutionIndicator.class, IndicatorCategory.SESSION, null),
    WHEEL_CADENCE(Metric.WHEEL_CADENCE, WheelCadenceIndicator.class, IndicatorCategory.SESSION, null),
    WHEEL_REVOLUTION(Metric.WHEEL_REVOLUTION, WheelRevolutionIndicator.class, IndicatorCategory.SESSION, null),
    WHEEL_SPEED(Metric.WHEEL_SPEED, WheelSpeedIndicator.class, IndicatorCategory.SESSION, null),

    POWER(Metric.POWER, PowerIndicator.class, IndicatorCategory.SESSION, null),

    PARTNER_DISTANCE(R.string.indicator_partner_distance, R.drawable.ic_ti_running, R.color.app_power, PartnerDistanceIndicator.class, IndicatorCategory.SESSION),

    CALORIES(Metric.CALORIES, CaloriesIndicator.class, IndicatorCategory.HEALTH, null),
    CALORIES_ACTIVE(Metric.CALORIES_ACTIVE, CaloriesActiveIndicator.class, IndicatorCategory.OTHER, null),
    CALORIES_BASAL(Metric.CALORIES_BASAL, CaloriesBasalIndicator.class, IndicatorCategory.OTHER, null),
    CALORIES_TARGET(Metric.CALORIES_TARGET, CaloriesTargetIndicator.class, IndicatorCategory.HEALTH, null),

    /**
     * HEART_RATE is listed under both SESSION and HEALTH, while the percentage and zone variants
     * below it appear only under SESSION.
     */
    HEART_RATE(Metric.HEART_RATE, HeartRateIndicator.class, IndicatorCategory.SESSION, IndicatorCategory.HEALTH),
    HEART_RATE_PERCENTAGE(Metric.HEART_RATE_PERCENTAGE, HeartRateProgressIndicator.class, IndicatorCategory.SESSION, null),
    HEART_RATE_ZONE(Metric.HEART_RATE_ZONE, HeartRateZoneIndicator.class, IndicatorCategory.SESSION, null),

    ALTITUDE(Metric.ALTITUDE, AltitudeIndicator.class, IndicatorCategory.LOCATION, null),
    ALTITUDE_GPS(Metric.ALTITUDE_GPS, GpsAltitudeIndicator.class, IndicatorCategory.LOCATION, null),
    ALTITUDE_CUMULATIVE_GAIN(Metric.ALTITUDE_CUMULATIVE_GAIN, AltitudeCumulativeGainIndicator.class, IndicatorCategory.SESSION, null),
    ALTITUDE_CUMULATIVE_LOSS(Metric.ALTITUDE_CUMULATIVE_LOSS, AltitudeCumulativeLossIndicator.class, IndicatorCategory.SESSION, null),

    BEARING(Metric.BEARING, BearingIndicator.class, IndicatorCategory.LOCATION, null),
    BEARING_DEGREES(Metric.BEARING_DEGREES, BearingDegreesIndicator.class, IndicatorCategory.LOCATION, null),

    LOCATION(Metric.LOCATION, LocationIndicator.class, IndicatorCategory.LOCATION, null),
    LOCATION_ACCURACY(Metric.LOCATION_ACCURACY, LocationAccuracyIndicator.class, IndicatorCategory.LOCATION, null),
    LOCATION_PROVIDER(Metric.LOCATION_PROVIDER, LocationProviderIndicator.class, IndicatorCategory.LOCATION, null),
    SATELLITE_GPS(Metric.SATELLITE_GPS, SatelliteGpsIndicator.class, IndicatorCategory.LOCATION, null),

    GRADE_PERCENTAGE(Metric.GRADE_PERCENTAGE, GradePercentageIndicator.class, IndicatorCategory.LOCATION, null),
    SLOPE_DEGREES(Metric.SLOPE_DEGREES, SlopeDegreesIndicator.class, IndicatorCategory.LOCATION, null),
    SLOPE_PERCENTAGE(Metric.SLOPE_PERCENTAGE, SlopePercentIndicator.class, IndicatorCategory.LOCATION, null),

    TILT_DEGREES(Metric.TILT_DEGREES, TiltDegreesIndicator.class, IndicatorCategory.LOCATION, null),
    TILT_PERCENTAGE(Metric.TILT_PERCENTAGE, TiltPercentageIndicator.class, IndicatorCategory.LOCATION, null),

    AZIMUT(Metric.AZIMUT, AzimutIndicator.class, IndicatorCategory.LOCATION, null),
    PITCH(Metric.PITCH, PitchIndicator.class, IndicatorCategory.LOCATION, null),
    ROLL(Metric.ROLL, RollIndicator.class, IndicatorCategory.LOCATION, null),

    WEIGHT(Metric.WEIGHT, WeightIndicator.class, IndicatorCategory.HEALTH, null),

    HYDRATION(Metric.HYDRATION, HydrationStatsIndicator.class, IndicatorCategory.HEALTH, null),
    HYDRATION_TARGET(Metric.HYDRATION_TARGET, HydrationTargetIndicator.class, IndicatorCategory.HEALTH, null),

    CALORIES_IN(Metric.CALORIES_IN, CaloriesInIndicator.class, IndicatorCategory.HEALTH, null),
    CALORIES_IN_TARGET(Metric.CALORIES_IN_TARGET, CaloriesInTargetIndicator.class, IndicatorCategory.HEALTH, null),

    SLEEP_TIME(Metric.SLEEP_TIME, SleepDurationIndicator.class, IndicatorCategory.HEALTH, null),
    SLEEP_PERIOD(Metric.SLEEP_PERIOD, SleepPeriodsIndicator.class, IndicatorCategory.HEALTH, null),
    SLEEP_EFFICIENCY(Metric.SLEEP_EFFICIENCY, SleepEfficiencyIndicator.class, IndicatorCategory.HEALTH, null),
    SLEEP_STATE(Metric.SLEEP_STATE, SleepStateIndicator.class, IndicatorCategory.OTHER, null),

    MOVING(Metric.MOVING, ActivityMovingIndicator.class, IndicatorCategory.OTHER, null),
    ACTIVITY_INTENSITY(Metric.ACTIVITY_INTENSITY, ActivityIntensityIndicator.class, IndicatorCategory.OTHER, null),
    ACTIVITY_RECOGNITION(Metric.ACTIVITY_RECOGNITION, ActivityConfidenceIndicator.class, IndicatorCategory.OTHER, null);

    /**
     * labelResId is the only public resource field. The icon and color ids and the indicator class
     * are visible only within this package.
     */
    public final int labelResId;
    final int iconResId;
    final int colorResId;
    /**
     * The Indicator subclass paired with this type. The same class may serve more than one
     * constant.
     */
    final Class<? extends Indicator> indicatorClass;
    /**
     * The two category slots are private and are read only by forCategory in the shown code. A
     * null secondary slot simply never matches.
     */
    private final IndicatorCategory primaryCategory;
    private final IndicatorCategory secondaryCategory;

    /**
     * Constructor for entries without a Metric. It takes the class as a raw Class and always
     * leaves secondaryCategory null.
     */
    IndicatorType(int labelResId, int iconResId, int colorResId, Class aClass, IndicatorCategory primaryCategory) {
        this.labelResId = labelResId;
        this.iconResId = iconResId;
        this.colorResId = colorResId;
        indicatorClass = aClass;
        this.primaryCategory = primaryCategory;
        secondaryCategory = null;
    }

    /**
     * Constructor for Metric-backed entries. It reads the three resource ids from the Metric's
     * fields at enum initialization, so the Metric constants must carry valid ids by then.
     */
    IndicatorType(Metric metric, Class<? extends Indicator> indicatorClass, IndicatorCategory primaryCategory, IndicatorCategory secondaryCategory) {
        this.labelResId = metric.labelResourceId;
        this.iconResId = metric.iconResourceId;
        this.colorResId = metric.colorResourceId;
        this.indicatorClass = indicatorClass;
        this.primaryCategory = primaryCategory;
        this.secondaryCategory = secondaryCategory;
    }

    /**
     * Builds a new list of the types whose primary or secondary category equals the argument. The
     * order follows declaration order from values(). Each constant is checked once and added at
     * most once, so a type whose two categories were the same would still appear only once. For
     * example, forCategory(HEALTH) includes DISTANCE through its secondary slot and
     * DISTANCE_TARGET through its primary slot, but not SPEED. A null argument throws
     * NullPointerException, because equals is called on it. The returned list is a fresh,
     * modifiable ArrayList each time.
     */
    public static List<IndicatorType> forCategory(IndicatorCategory category) {
        List<IndicatorType> list = new ArrayList<>();
        for (IndicatorType indicator : values()) {
            if (category.equals(indicator.primaryCategory) || category.equals(indicator.secondaryCategory)) {
                list.add(indicator);
            }
        }
        return list;
    }
}
