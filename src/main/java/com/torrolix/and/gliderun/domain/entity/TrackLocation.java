/*
 * Location contract with markers for unset values and bands of activity level.
 */
package com.torrolix.and.gliderun.domain.entity;

import java.util.Date;

public interface TrackLocation {
    /**
     * The bands share their edges: sleep starts at 0, sedentary at 100 and active at 200.
     */
    int ACTIVITY_LEVEL_ACTIVE = 300;
    int ACTIVITY_LEVEL_ACTIVE_MIN = 200;
    int ACTIVITY_LEVEL_SEDENTARY = 200;
    int ACTIVITY_LEVEL_SEDENTARY_DEEP = 150;
    int ACTIVITY_LEVEL_SEDENTARY_MIN = 100;
    int ACTIVITY_LEVEL_SLEEP = 100;
    int ACTIVITY_LEVEL_SLEEP_DEEP = 50;
    int ACTIVITY_LEVEL_SLEEP_MIN = 0;
    int ACTIVITY_LEVEL_UNKNOWN = -1;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative one, so an unset value must
     * be tested for equality with these constants, because a check for less than 0 misses it.
     */
    double ALTITUDE_UNKNOWN = Double.MIN_VALUE;
    double BEARING_UNKNOWN = Double.MIN_VALUE;
    double CADENCE_UNKNOWN = Double.MIN_VALUE;
    double GRADE_UNKNOWN = Double.MIN_VALUE;
    double LOCATION_UNKNOWN = Double.MIN_VALUE;
    int LUX_UNKNOWN = -1;
    double POWER_UNKNOWN = Double.MIN_VALUE;
    double SPEED_UNKNOWN = Double.MIN_VALUE;
    double TILT_UNKNOWN = Double.MIN_VALUE;
    double UNKNOWN_DOUBLE = Double.MIN_VALUE;
    int UNKNOWN_INT = Integer.MIN_VALUE;


    double getAltitude();

    Date getDate();

    double getLatitude();

    double getLongitude();

    boolean isAltitudeSet();

    boolean isLocationSet();
}
