/*
 * A fixed catalogue of quantities the app can show, where each constant is bound at construction
 * to three Android resource ids: a display label string, an icon drawable and a color. Constants
 * are grouped by theme: time, distance, speed and pace, pedometer and gait, crank and wheel
 * sensors, power, calories, heart rate and its zones, body and location data, orientation,
 * activity, sleep, sessions and hydration. The list ends with DUMMY_WHITE and UNDEFINED, which use
 * a white and a transparent color. The ids are read straight from public final fields. Only the
 * color has a helper, resolveColor, which turns the id into a real color through the Resources of
 * the application object kept in ApplicationHolder. Nothing changes after class initialization.
 */
package com.torrolix.and.gliderun.domain;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.util.ApplicationHolder;

/**
 * Each constant is a single instance created once during class initialization, so metrics can be
 * compared with == and used as EnumMap or EnumSet keys. Declaration order fixes ordinal() and the
 * order of values(). Inserting or moving a constant shifts the ordinal of every constant after it.
 * Renaming one changes what name() returns and which strings valueOf accepts.
 */
public enum Metric {
    /**
     * Arguments are positional: label id, then icon id, then color id. All three are plain ints,
     * so a swapped pair still compiles and only shows up as a wrong string, image or color at
     * runtime. Resource ids are not unique across constants. TIME_TOTAL, TIME_LAP_MIN and
     * TIME_LAP_AVERAGE share metric_time_total, and HEART_RATE_PERCENTAGE, HEART_RATE_ZONE_RANGE
     * and HEART_RATE_ZONE_TIME share metric_heartrate_percentage. A reverse lookup by any id can
     * therefore match several constants. The SESSION_TYPE_* entries read their icon and color from
     * SessionType constants, which triggers SessionType's class initialization while Metric is
     * being initialized.
     */
    TIME(R.string.metric_time, R.drawable.ic_fa_clock_o, R.color.app_time)
    , TIME_TOTAL(R.string.metric_time_total, R.drawable.ic_fa_clock_o, R.color.app_time)
    , TIME_MOVING(R.string.metric_time_moving, R.drawable.ic_fa_clock_o, R.color.app_time)
    , TIME_LAP_MIN(R.string.metric_time_total, R.drawable.ic_fa_clock_o, R.color.app_time)
    , TIME_LAP_AVERAGE(R.string.metric_time_total, R.drawable.ic_fa_clock_o, R.color.app_time)

    , DISTANCE(R.string.metric_distance, R.drawable.ic_fa_road, R.color.app_distance)
    , DISTANCE_LOCATION(R.string.metric_distance_location, R.drawable.ic_fa_road, R.color.app_distance)
    , SPEED(R.string.metric_speed, R.drawable.ic_ti_speed, R.color.app_speed)
    , SPEED_MAX(R.string.metric_speed_max, R.drawable.ic_ti_speed, R.color.app_speed)
    , SPEED_AVERAGE(R.string.metric_speed_average, R.drawable.ic_ti_speed, R.color.app_speed)
    , SPEED_AVERAGE_MOVING(R.string.metric_speed_average_moving, R.drawable.ic_ti_speed, R.color.app_speed)
    , SPEED_INSTANT(R.string.metric_speed_instant, R.drawable.ic_ti_speed, R.color.app_speed)
    , SPEED_GPS(R.string.metric_speed_gps, R.drawable.ic_ti_speed, R.color.app_speed)
    , PACE(R.string.metric_pace, R.drawable.ic_ti_stopwatch, R.color.app_speed)
    , PACE_AVERAGE(R.string.metric_pace_average, R.drawable.ic_ti_stopwatch, R.color.app_speed)
    , PACE_AVERAGE_MOVING(R.string.metric_pace_average_moving, R.drawable.ic_ti_stopwatch, R.color.app_speed)
    , PACE_MAX(R.string.metric_pace_max, R.drawable.ic_ti_stopwatch, R.color.app_speed)
    , PACE_INSTANT(R.string.metric_pace_location, R.drawable.ic_ti_stopwatch, R.color.app_speed)
    , SMART_CADENCE(R.string.metric_cadence_smart, R.drawable.ic_action_refresh, R.color.app_default)

    , PEDOMETER_SENSOR_STEPS(R.string.metric_pedometer_sensor_steps, R.drawable.ic_ti_right_footprint, R.color.app_pedometer)
    , PEDOMETER_STEPS(R.string.metric_pedometer_steps, R.drawable.ic_ti_left_footprint, R.color.app_pedometer)
    , PEDOMETER_DISTANCE(R.string.metric_pedometer_distance, R.drawable.ic_fa_road, R.color.app_pedometer)
    , PEDOMETER_STEPS_TARGET(R.string.metric_pedometer_steps_target, R.drawable.ic_fa_flag_checkered, R.color.app_pedometer)
    , PEDOMETER_STEPS_HOUR(R.string.metric_pedometer_steps_hour, R.drawable.ic_ti_left_footprint, R.color.app_pedometer)

    , DISTANCE_TARGET(R.string.metric_distance_target, R.drawable.ic_fa_flag_checkered, R.color.app_distance)
    , PEDOMETER_DISTANCE_TARGET(R.string.metric_pedometer_distance_target, R.drawable.ic_fa_flag_checkered, R.color.app_pedometer)

    , PEDOMETER_CADENCE(R.string.metric_pedometer_cadence, R.drawable.ic_action_refresh, R.color.app_pedometer)
    , PEDOMETER_CADENCE_AVERAGE(R.string.metric_pedometer_cadence_average, R.drawable.ic_action_refresh, R.color.app_pedometer)
    , PEDOMETER_CADENCE_MEDIAN(R.string.metric_pedometer_cadence_median, R.drawable.ic_action_refresh, R.color.app_pedometer)
    , PEDOMETER_CADENCE_MAX(R.string.metric_pedometer_cadence_max, R.drawable.ic_action_refresh, R.color.app_pedometer)
    , PEDOMETER_GROUND_CONTACT_TIME(R.string.metric_pedometer_ground_contact_time, R.drawable.ic_ti_left_footprint, R.color.app_pedometer_v1)
    , PEDOMETER_GROUND_CONTACT_TIME_MAX(R.string.metric_pedometer_ground_contact_time_max, R.drawable.ic_ti_left_footprint, R.color.app_pedometer_v1)
    , PEDOMETER_GROUND_CONTACT_TIME_AVERAGE(R.string.metric_pedometer_ground_contact_time_average, R.drawable.ic_ti_left_footprint, R.color.app_pedometer_v1)
    , PEDOMETER_GROUND_CONTACT_TIME_MEDIAN(R.string.metric_pedometer_ground_contact_time_median, R.drawable.ic_ti_left_footprint, R.color.app_pedometer_v1)
    , PEDOMETER_VERTICAL_OSCILLATION(R.string.metric_pedometer_vertical_oscillation, R.drawable.ic_ti_left_footprint, R.color.app_pedometer_v2)
    , PEDOMETER_VERTICAL_OSCILLATION_MAX(R.string.metric_pedometer_vertical_oscillation_max, R.drawable.ic_ti_left_footprint, R.color.app_pedometer_v2)
    , PEDOMETER_VERTICAL_OSCILLATION_AVERAGE(R.string.metric_pedometer_vertical_oscillation_average, R.drawable.ic_ti_left_footprint, R.color.app_pedometer_v2)
    , PEDOMETER_VERTICAL_OSCILLATION_MEDIAN(R.string.metric_pedometer_vertical_oscillation_median, R.drawable.ic_ti_left_footprint, R.color.app_pedometer_v2)
    , PEDOMETER_SPEED(R.string.metric_speed_pedometer, R.drawable.ic_ti_speed, R.color.app_pedometer)

    , CRANK_CADENCE(R.string.metric_crank_cadence, R.drawable.ic_action_replay, R.color.app_crank_cadence)
    , CRANK_CADENCE_AVERAGE(R.string.metric_crank_cadence_average, R.drawable.ic_action_replay, R.color.app_crank_cadence)
    , CRANK_CADENCE_MEDIAN(R.string.metric_crank_cadence_median, R.drawable.ic_action_replay, R.color.app_crank_cadence)
    , CRANK_CADENCE_MAX(R.string.metric_crank_cadence_max, R.drawable.ic_action_replay, R.color.app_crank_cadence)
    , CRANK_REVOLUTION(R.string.metric_crank_revolution, R.drawable.ic_action_replay, R.color.app_crank_cadence)

    , WHEEL_CADENCE(R.string.metric_wheel_cadence, R.drawable.ic_ti_wheel, R.color.app_wheel_cadence)
    , WHEEL_CADENCE_AVERAGE(R.string.metric_wheel_cadence_average, R.drawable.ic_ti_wheel, R.color.app_wheel_cadence)
    , WHEEL_CADENCE_MEDIAN(R.string.metric_wheel_cadence_median, R.drawable.ic_ti_wheel, R.color.app_wheel_cadence)
    , WHEEL_CADENCE_MAX(R.string.metric_wheel_cadence_max, R.drawable.ic_ti_wheel, R.color.app_wheel_cadence)
    , WHEEL_PERIMETER(R.string.metric_wheel_perimeter, R.drawable.ic_ti_wheel, R.color.app_wheel_cadence)
    , WHEEL_REVOLUTION(R.string.metric_wheel_revolution, R.drawable.ic_ti_wheel, R.color.app_wheel_cadence)
    , WHEEL_SPEED(R.string.metric_speed_wheel, R.drawable.ic_ti_speed, R.color.app_wheel_cadence)

    , POWER(R.string.metric_power, R.drawable.ic_fa_bolt, R.color.app_power)
    , POWER_AVERAGE(R.string.metric_power_average, R.drawable.ic_fa_bolt, R.color.app_power)
    , POWER_MEDIAN(R.string.metric_power_median, R.drawable.ic_fa_bolt, R.color.app_power)
    , POWER_MAX(R.string.metric_power_max, R.drawable.ic_fa_bolt, R.color.app_power)

    , CALORIES(R.string.metric_calories, R.drawable.ic_ti_gas, R.color.app_calories)
    , CALORIES_ACTIVE(R.string.metric_calories_active, R.drawable.ic_ti_gas, R.color.app_calories_active)
    , CALORIES_BASAL(R.string.metric_calories_basal, R.drawable.ic_ti_gas, R.color.app_calories_basal)
    , CALORIES_TARGET(R.string.metric_calories_day_target, R.drawable.ic_fa_flag_checkered, R.color.app_calories)
    , CALORIES_IN(R.string.metric_calories_in, R.drawable.ic_ti_dining_room, R.color.app_session)
    , CALORIES_IN_TARGET(R.string.metric_calories_in_target, R.drawable.ic_fa_flag_checkered, R.color.app_session)

    , STRIDE(R.string.metric_stride, R.drawable.ic_ti_leg, R.color.app_pedometer)
    , STRIDE_RUN(R.string.metric_stride_run, R.drawable.ic_ti_leg, R.color.app_pedometer)

    , VO2MAX(R.string.metric_volume_oxygen_max, R.drawable.empty, R.color.app_heart_rate)

    , HEART_RATE(R.string.metric_heartrate, R.drawable.ic_fa_heart_o, R.color.app_heart_rate)
    , HEART_RATE_AVERAGE(R.string.metric_heartrate_average, R.drawable.ic_fa_heart_o, R.color.app_heart_rate)
    , HEART_RATE_MEDIAN(R.string.metric_heartrate_median, R.drawable.ic_fa_heart_o, R.color.app_heart_rate)
    , HEART_RATE_MAX(R.string.metric_heartrate_max, R.drawable.ic_fa_heart, R.color.app_heart_rate)
    , HEART_RATE_REST(R.string.metric_heartrate_rest, R.drawable.ic_fa_heart_o, R.color.app_heart_rate)
    , HEART_RATE_PERCENTAGE(R.string.metric_heartrate_percentage, R.drawable.ic_fa_heart, R.color.app_heart_rate)
    , HEART_RATE_ZONE(R.string.metric_heartrate_zone, R.drawable.ic_fa_heart, R.color.app_heart_rate)
    , HEART_RATE_ZONE_RANGE(R.string.metric_heartrate_percentage, R.drawable.ic_ti_area_chart, R.color.app_heart_rate)
    , HEART_RATE_ZONE_TIME(R.string.metric_heartrate_percentage, R.drawable.ic_fa_clock_o, R.color.app_heart_rate)
    , HEART_RATE_ZONE_MAX_RANGE(R.string.metric_heartrate_zone_maximum_range, R.drawable.ic_ti_area_chart, R.color.holo_red_light)
    , HEART_RATE_ZONE_HARD_RANGE(R.string.metric_heartrate_zone_hard_range, R.drawable.ic_ti_area_chart, R.color.yellow_700)
    , HEART_RATE_ZONE_MODERATE_RANGE(R.string.metric_heartrate_zone_moderate_range, R.drawable.ic_ti_area_chart, R.color.lime_accent_700)
    , HEART_RATE_ZONE_LIGHT_RANGE(R.string.metric_heartrate_zone_light_range, R.drawable.ic_ti_area_chart, R.color.holo_blue_dark)
    , HEART_RATE_ZONE_VERY_LIGHT_RANGE(R.string.metric_heartrate_zone_verylight_range, R.drawable.ic_ti_area_chart, R.color.holo_blue_light)
    , HEART_RATE_ZONE_REST_RANGE(R.string.metric_heartrate_zone_rest_range, R.drawable.ic_ti_area_chart, R.color.gray_light)
    , HEART_RATE_ZONE_MAX_TIME(R.string.metric_heartrate_zone_maximum_time, R.drawable.ic_fa_clock_o, R.color.holo_red_light)
    , HEART_RATE_ZONE_HARD_TIME(R.string.metric_heartrate_zone_hard_time, R.drawable.ic_fa_clock_o, R.color.yellow_700)
    , HEART_RATE_ZONE_MODERATE_TIME(R.string.metric_heartrate_zone_moderate_time, R.drawable.ic_fa_clock_o, R.color.lime_accent_700)
    , HEART_RATE_ZONE_LIGHT_TIME(R.string.metric_heartrate_zone_light_time, R.drawable.ic_fa_clock_o, R.color.holo_blue_dark)
    , HEART_RATE_ZONE_VERY_LIGHT_TIME(R.string.metric_heartrate_zone_verylight_time, R.drawable.ic_fa_clock_o, R.color.holo_blue_light)
    , HEART_RATE_ZONE_REST_TIME(R.string.metric_heartrate_zone_rest_time, R.drawable.ic_fa_clock_o, R.color.gray_light)

    , GLUCOSE(R.string.metric_glucose, R.drawable.ic_mi_sugar, R.color.app_glucose)
    , TEMPERATURE(R.string.metric_temperature, R.drawable.ic_mi_temperature, R.color.app_temperature)
    , BLOOD_PRESSURE_SYSTOLIC(R.string.metric_blood_pressure_systolic, R.drawable.ic_mi_pressure, R.color.app_blood_pressure_systolic)
    , BLOOD_PRESSURE_DIASTOLIC(R.string.metric_blood_pressure_diastolic, R.drawable.ic_mi_pressure, R.color.app_blood_pressure_diastolic)

    , LOCATION(R.string.metric_location, R.drawable.ic_action_location_found, R.color.app_default)
    , LOCATION_ACCURACY(R.string.metric_location_accuracy, R.drawable.ic_ti_satellites, R.color.app_default)
    , LOCATION_PROVIDER(R.string.metric_location_provider, R.drawable.ic_action_location_searching, R.color.app_default)

    , ALTITUDE(R.string.metric_altitude, R.drawable.ic_ti_cave, R.color.app_altitude)
    , ALTITUDE_GPS(R.string.metric_altitude_gps, R.drawable.ic_ti_cave, R.color.app_altitude)
    , ALTITUDE_MIN(R.string.metric_elevation_min, R.drawable.ic_ti_cave, R.color.app_altitude)
    , ALTITUDE_MAX(R.string.metric_elevation_max, R.drawable.ic_ti_cave, R.color.app_altitude)
    , ALTITUDE_CUMULATIVE_LOSS(R.string.metric_elevation_cumulative_loss, R.drawable.ic_ti_right_down, R.color.app_altitude)
    , ALTITUDE_CUMULATIVE_GAIN(R.string.metric_elevation_cumulative_gain, R.drawable.ic_ti_right_up, R.color.app_altitude)
    , BEARING(R.string.metric_bearing, R.drawable.ic_fa_compass, R.color.app_default)
    , BEARING_DEGREES(R.string.metric_bearing_degrees, R.drawable.ic_fa_compass, R.color.app_default)
    , SATELLITE_GPS(R.string.metric_satellite_gps, R.drawable.ic_ti_satellites, R.color.app_default)

    , GRADE_PERCENTAGE(R.string.metric_grade, R.drawable.ic_ti_degrees, R.color.app_grade)
    , GRADE_MIN(R.string.metric_grade_min, R.drawable.ic_ti_right_down2, R.color.app_grade)
    , GRADE_MAX(R.string.metric_grade_max, R.drawable.ic_ti_right_up2, R.color.app_grade)

    , SLOPE_DEGREES(R.string.metric_slope_degrees, R.drawable.ic_ti_degrees, R.color.app_grade)
    , SLOPE_PERCENTAGE(R.string.metric_slope_percentage, R.drawable.ic_ti_degrees, R.color.app_grade)
    , TILT_DEGREES(R.string.metric_tilt_degrees, R.drawable.ic_ti_degrees, R.color.app_grade)
    , TILT_PERCENTAGE(R.string.metric_tilt_percentage, R.drawable.ic_ti_degrees, R.color.app_grade)

    , AZIMUT(R.string.metric_azimut, R.drawable.ic_ti_degrees, R.color.app_default)
    , PITCH(R.string.metric_pitch, R.drawable.ic_ti_degrees, R.color.app_default)
    , ROLL(R.string.metric_roll, R.drawable.ic_ti_degrees, R.color.app_default)

    , MOVING(R.string.metric_moving, R.drawable.ic_ti_exercise, R.color.app_activity_level)
    , ACTIVITY_LEVEL(R.string.metric_activity_level, R.drawable.ic_action_help, R.color.app_activity_level)
    , ACTIVITY_INTENSITY(R.string.metric_activity_intensity, R.drawable.ic_action_help, R.color.app_activity_intensity)
    , ACTIVITY_RECOGNITION(R.string.metric_activity_recognition, R.drawable.ic_action_help, R.color.app_activity_intensity)
    , ACTIVITY_TRACKED(R.string.metric_tracked_activity, R.drawable.empty, R.color.app_session)

    , ACTIVITY_STATE_ACTIVE(R.string.metric_activity_state_active, R.drawable.empty, R.color.app_active)
    , ACTIVITY_STATE_SEDENTARY(R.string.metric_activity_state_sedentary, R.drawable.empty, R.color.app_sedentary)
    , ACTIVITY_STATE_SLEEP(R.string.metric_activity_state_sleep, R.drawable.empty, R.color.app_sleep)


    , GENDER(R.string.metric_gender, R.drawable.ic_action_person, R.color.app_default)
    , BIRTH_DATE(R.string.personal_profile_birthdate, R.drawable.ic_ti_baby, R.color.app_weight)
    , WEIGHT(R.string.metric_weight, R.drawable.ic_ti_scale, R.color.app_weight)
    , HEIGHT(R.string.metric_height, R.drawable.ic_ti_length, R.color.app_weight)
    , BMI(R.string.metric_bmi, R.drawable.ic_ti_torso, R.color.app_weight)
    , SIZE_WAIST(R.string.metric_waist_size, R.drawable.empty, R.color.app_weight)
    , SIZE_HIP(R.string.metric_hip_size, R.drawable.empty, R.color.app_weight)
    , SIZE_CHEST(R.string.metric_chest_size, R.drawable.empty, R.color.app_weight)
    , SIZE_NECK(R.string.metric_neck_size, R.drawable.empty, R.color.app_weight)
    , SIZE_ARM(R.string.metric_arm_size, R.drawable.empty, R.color.app_weight)
    , SIZE_THIGHT(R.string.metric_thigh_size, R.drawable.empty, R.color.app_weight)
    , SIZE_CALF(R.string.metric_calf_size, R.drawable.empty, R.color.app_weight)

    , ACTIVE_TIME(R.string.metric_activity_state_active, R.drawable.ic_ti_lol, R.color.app_active)
    , ACTIVE_TIME_AVERAGE(R.string.metric_activity_state_active_average, R.drawable.ic_ti_lol, R.color.app_active)
    , SLEEP_TIME(R.string.metric_sleep_time, R.drawable.ic_ti_sleepping, R.color.app_sleep)
    , SLEEP_TIME_AVERAGE(R.string.metric_sleep_time_average, R.drawable.ic_ti_sleepping, R.color.app_sleep)
    , SLEEP_TIME_BALANCE(R.string.metric_sleep_time_balance, R.drawable.ic_ti_sleepping, R.color.app_sleep)
    , SLEEP_TIME_BALANCE_AVERAGE(R.string.metric_sleep_time_balance_average, R.drawable.ic_ti_sleepping, R.color.app_sleep)
    , SLEEP_STATE(R.string.metric_sleep_state, R.drawable.ic_ti_sleepping, R.color.app_sleep)
    , SEDENTARY_TIME(R.string.metric_activity_state_sedentary, R.drawable.ic_ti_cool, R.color.app_sedentary)
    , SLEEP_PERIOD(R.string.metric_sleep_period, R.drawable.ic_ti_bed, R.color.app_sleep)
    , SLEEP_EFFICIENCY(R.string.metric_sleep_efficiency, R.drawable.ic_ti_bed, R.color.app_sleep)
    , SLEEP_LIGHT_TIME(R.string.metric_sleep_light_time, R.drawable.ic_ti_bed, R.color.app_sleep)
    , SLEEP_DEEP_TIME(R.string.metric_sleep_deep_time, R.drawable.ic_ti_bed, R.color.app_sleep_deep)
    , SLEEP_DEEP_PERCENTAGE(R.string.metric_sleep_deep_percentage, R.drawable.ic_ti_bed, R.color.app_sleep_deep)
    , SLEEP_INTERRUPTION_TIME(R.string.metric_sleep_interruption_time, R.drawable.ic_ti_bed, R.color.app_sedentary)
    , SLEEP_INTERRUPTION_TIME_AVERAGE(R.string.metric_sleep_interruption_time_average, R.drawable.ic_ti_bed, R.color.app_sedentary)
    , SLEEP_INTERRUPTION_COUNT(R.string.metric_sleep_interruption_count_average, R.drawable.ic_ti_bed, R.color.app_sedentary)
    , SLEEP_INTERRUPTION_COUNT_AVERAGE(R.string.metric_sleep_interruption_count_average, R.drawable.ic_ti_bed, R.color.app_sedentary)
    , SLEEP_TARGET(R.string.metric_sleep_day_target, R.drawable.ic_fa_flag_checkered, R.color.app_sleep)
    , SLEEP_BEGIN_TIME(R.string.metric_sleep_begin, R.drawable.ic_ti_bed, R.color.app_sleep)
    , SLEEP_FINISH_TIME(R.string.metric_sleep_finish, R.drawable.ic_ti_bed, R.color.app_sleep)
    , SLEEP_BEGIN_TIME_AVERAGE(R.string.metric_sleep_begin, R.drawable.ic_ti_bed, R.color.app_sleep)
    , SLEEP_FINISH_TIME_AVERAGE(R.string.metric_sleep_finish, R.drawable.ic_ti_bed, R.color.app_sleep)

    , SESSION_TIME(R.string.general_session, R.drawable.ic_fa_clock_o, R.color.app_session)
    , SESSION_TYPE_CYCLING(R.string.session_type_cycling, SessionType.cycling.drawableResourceId, SessionType.cycling.colorResourceId)
    , SESSION_TYPE_RUNNING(R.string.session_type_running, SessionType.running.drawableResourceId, SessionType.running.colorResourceId)
    , SESSION_TYPE_WALKING(R.string.session_type_walking, SessionType.walking.drawableResourceId, SessionType.walking.colorResourceId)
    , SESSION_TYPE_OTHER(R.string.general_other, SessionType.other.drawableResourceId, SessionType.other.colorResourceId)
    , HYDRATION(R.string.metric_hydration, R.drawable.ic_ti_water, R.color.app_hydration)
    , HYDRATION_TARGET(R.string.metric_hydration_target, R.drawable.ic_fa_flag_checkered, R.color.app_hydration)

    , DUMMY_WHITE(R.string.dummy_short, R.drawable.ic_fa_circle, R.color.white)
    , UNDEFINED(R.string.general_notext, R.drawable.empty, R.color.transparent)
    ;

    /**
     * An R.string id, not text. A caller needs a Context or Resources to turn it into the
     * localized words. Being public and final, it can be read directly but never changes after the
     * constant is built.
     */
    public final int labelResourceId;
    /**
     * An id, mostly from R.drawable. The SESSION_TYPE_* constants copy drawableResourceId from the
     * matching SessionType, so they hold whatever that enum has when Metric initializes.
     */
    public final int iconResourceId;
    /**
     * A resource id, not an ARGB value. Passing it to a method that expects a color int would
     * paint the wrong color, so use resolveColor or resolve it against a Context first.
     * SESSION_TYPE_* constants copy theirs from SessionType.
     */
    public final int colorResourceId;

    /**
     * Enum constructors are implicitly private, so only the constant declarations above call this,
     * once each. No check is made on the ids. A zero or wrong-type id is accepted here and only
     * fails later, when something resolves it.
     */
    Metric(int labelResourceId, int iconResourceId, int colorResourceId) {
        // These assignments are the only writes the final fields ever get. They are independent of
        // each other, so their order does not matter.
        this.labelResourceId = labelResourceId;
        this.iconResourceId = iconResourceId;
        this.colorResourceId = colorResourceId;
    }

    /**
     * Looks up the color on every call, with no caching. It returns the value for colorResourceId
     * from the application's Resources. The single-argument Resources.getColor is deprecated in
     * newer Android APIs in favor of an overload that takes a Theme, and the annotation only
     * silences that warning. The result ignores any theme. Marking the method final stops any
     * constant body from overriding it.
     */
    @SuppressWarnings("deprecation")
    public final int resolveColor() {
        // ApplicationHolder.application must be set before this runs, or the chained call throws
        // NullPointerException. An id absent from the resources makes getColor throw
        // Resources.NotFoundException. Example: HEART_RATE_ZONE_MAX_RANGE and
        // HEART_RATE_ZONE_MAX_TIME both hold R.color.holo_red_light, so both return the same color
        // value.
        return ApplicationHolder.application.getResources().getColor(colorResourceId);
    }


}
