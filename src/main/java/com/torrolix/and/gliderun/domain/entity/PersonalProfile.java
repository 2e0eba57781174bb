/*
 * Stores one user's body data and daily targets as an ORMLite row, and turns that raw data into
 * values the rest of the code can use. Each getter for a body measure returns the stored field
 * when it passes a plausibility check and otherwise falls back to a formula. Age comes from
 * birthDate, maximum heart rate from age, oxygen uptake from resting and maximum heart rate, and
 * stride lengths from height and gender. A missing birth date gives age 0, which makes the derived
 * maximum heart rate 0 and then the oxygen estimate UNKNOWN.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@DatabaseTable(tableName = PersonalProfile.TABLE)
public class PersonalProfile implements BusinessVersionable {
    public static final long DEFAULT_WEIGHT = 60000;
    public static final double PEDOMETER_STRIDE_DEFAULT_RUN = 1.1;
    public static final double PEDOMETER_STRIDE_DEFAULT_WALK = 0.9;
    /**
     * Returned by getVolumeOxygenMaxDefault when either heart rate is not positive.
     */
    public static final double UNKNOWN = 0.0;
    public static final String TABLE = "PersonalProfile";
    /**
     * Each FIELD_* value equals a columnName string below; if one is changed without the other,
     * they name different columns.
     */
    public static final String FIELD_BIRTHDATE = "birthDate";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_STRIDE_LENGTH = "strideLength";
    public static final String FIELD_STRIDE_LENGTH_RUN = "strideLengthRun";
    public static final String FIELD_HEART_RATE_MAX = "heartRateMax";
    public static final String FIELD_HEART_RATE_REST = "heartRateRest";
    public static final String FIELD_VOLUME_OXYGEN_MAX = "volumeOxygenMax";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_CALORIE_IN_DAY_TARGET = "calorieInDayTarget";
    public static final String FIELD_CALORIE_DAY_TARGET = "calorieDayTarget";
    public static final String FIELD_HYDRATION_DAY_TARGET = "hydrationDayTarget";
    public static final String FIELD_PEDOMETER_DAY_STEP_TARGET = "pedometerDayStepTarget";
    public static final String FIELD_PEDOMETER_DAY_DISTANCE_TARGET = "pedometerDayDistanceTarget";
    public static final String FIELD_SLEEP_DAY_TARGET = "sleepDayTarget";

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(columnName = "birthDate")
    public Date birthDate;
    @DatabaseField(columnName = "height")
    public double height;
    @DatabaseField(columnName = "strideLength")
    public double strideLength;
    @DatabaseField(columnName = "strideLengthRun")
    public double strideLengthRun;
    @DatabaseField(columnName = "gender")
    public int gender;
    @DatabaseField(columnName = "heartRateRest")
    public int heartRateRest;
    @DatabaseField(columnName = "heartRateMax")
    public int heartRateMax;
    @DatabaseField(columnName = "volumeOxygenMax")
    public double volumeOxygenMax;
    @DatabaseField(columnName = "calorieInDayTarget")
    public double calorieInDayTarget;
    @DatabaseField(columnName = "calorieDayTarget")
    public double calorieDayTarget;
    @DatabaseField(columnName = "hydrationDayTarget")
    public double hydrationDayTarget;
    @DatabaseField(columnName = "pedometerDayStepTarget")
    public long pedometerDayStepTarget;
    @DatabaseField(columnName = "pedometerDayDistanceTarget")
    public double pedometerDayDistanceTarget;
    @DatabaseField(columnName = "sleepDayTarget")
    public long sleepDayTarget;
    /**
     * 1000 * 60 * 60 * 8 is 28,800,000, which is eight hours in milliseconds; it is computed in
     * int, where it fits, and then widened to long.
     */
    public static final long DEFAULT_SLEEP_DAY_TARGET = 1000 * 60 * 60 * 8;
    @DatabaseField(columnName = "businessVersion")
    public long businessVersion;

    @Override
    public long getBusinessVersion() {
        return businessVersion;
    }

    public int getAge() {
        return getAge(birthDate);
    }

    /**
     * Returns 0 for a null date; otherwise it subtracts the birth year from the current year and
     * takes one off if this year's birthday is still ahead. For example, a birthday in June
     * checked in March, 34 calendar years later, gives 34 and then 33.
     */
    public static int getAge(final Date birthDate) {
        if (birthDate == null) {
            return 0;
        }
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar dob = new GregorianCalendar();
        GregorianCalendar day = new GregorianCalendar();

        dob.setTime(birthDate);
        day.setTime(birthDate);
        // day is the birth moment moved into the current year, keeping its month, day and time of
        // day, so the test below compares against the exact birthday moment this year.
        day.set(Calendar.YEAR, now.get(Calendar.YEAR));

        int age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // On the birthday itself, before the stored time of day, the year has not been completed
        // yet and is still taken off.
        if (now.getTimeInMillis() < day.getTimeInMillis()) {
            age--;
        }
        return age;
    }

    /**
     * A stored value of 100 or less is treated as unset and replaced by the age formula; with no
     * birth date that formula yields 0.
     */
    public int getHeartRateMax() {
        return heartRateMax > 100 ? heartRateMax : getHeartRateMaxDefault(getAge());
    }

    public static int getHeartRateMaxDefault(final Date birthDate) {
        return getHeartRateMaxDefault(getAge(birthDate));
    }

    public static int getHeartRateRest(final int heartRateRest) {
        // Values of 20 or below fall back to the 65 from getHeartRateRestDefault.
        return heartRateRest > 20 ? heartRateRest : getHeartRateRestDefault();
    }

    public static int getHeartRateMaxDefault(final int age) {
        // Example: age 30 gives 208 - 21 = 187; age 35 gives 183.5, which the int cast cuts to
        // 183. An age of 0 or less returns 0.
        return age > 0 ? (int) (208 - (0.7 * age)) : 0;
    }

    public double getVolumeOxygenMax() {
        // Passes the raw heartRateRest field, not the 65 fallback, so an unset resting rate yields
        // UNKNOWN.
        return volumeOxygenMax > 0 ? volumeOxygenMax : getVolumeOxygenMaxDefault(heartRateRest, getHeartRateMax());
    }

    public static double getVolumeOxygenMaxDefault(final int heartRateRest, final int heartRateMax) {
        // Example: a maximum of 187 and a resting rate of 65 give 187 / 65 * 15.3, about 44.0; the
        // cast to double prevents integer division of the ratio.
        return heartRateRest > 0 && heartRateMax > 0 ? (heartRateMax / (double) heartRateRest * 15.3d) : UNKNOWN;
    }

    public boolean isMale() {
        // Gender 0 counts as male; any other value takes the non-male factors in the stride
        // formulas.
        return gender == 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", date=" + birthDate + ", gender=" + (gender) + ", " +
                "heigth=" + height + "]";
    }

    public double getStrideLengthWalk() {
        // A stored stride of 0 or less uses the height estimate, e.g. height 1.80 with male gives
        // 1.80 * 0.415 = 0.747; with no height, it uses the fixed walk default.
        return strideLength > 0 ? strideLength : getStrideLengthWalkDefault(height, isMale());
    }

    public double getStrideLengthRun() {
        return strideLengthRun > 0 ? strideLengthRun : getStrideLengthRunDefault(height, isMale());
    }

    public static int getHeartRateRestDefault() {
        return 65;
    }

    public static double getStrideLengthRunDefault(final double height, final boolean male) {
        // Example: height 1.80 with male gives 1.80 * 0.667 = 1.2006; a height of 0 or less
        // returns PEDOMETER_STRIDE_DEFAULT_RUN.
        return height > 0 ? (male ? height * 0.667d : height * 0.665d) : PEDOMETER_STRIDE_DEFAULT_RUN;
    }

    public static double getStrideLengthWalkDefault(final double height, final boolean male) {
        return height > 0 ? (male ? height * 0.415d : height * 0.413d) : PEDOMETER_STRIDE_DEFAULT_WALK;
    }

}
