/*
 * Aggregates a list of DaySummary objects over a period into totals, averages and per-day chart
 * series. recalculate must be called after days changes, because the totals and averages are plain
 * fields that it fills in a single pass over the days. summaryFor and the ...ByDay series read the
 * days directly and need no recalculate. The whole object, including the computed fields,
 * round-trips through Gson.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.TimeFormat;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Instances sort by startDay, which lets a list of periods be ordered chronologically.
 */
public class PeriodSummary implements SessionSummary, Comparable {
    private static final String TAG = PeriodSummary.class.getSimpleName();

    @SerializedName("dS")
    public long startDay;

    @SerializedName("dE")
    public long endDay;

    @SerializedName("sDS")
    public List<DaySummary> days = new ArrayList<>();

    public double totalCalories;
    public double totalCaloriesBasal;
    public double totalStepSessionTime;
    public long totalStandingTime;
    public double totalCaloriesIntake;
    public double totalHydrationIntake;
    /**
     * Kept as double so recalculate can divide the sleep sums by sleepDayCount without integer
     * truncation.
     */
    public double dayCount = 0;
    public double activeDayCount = 0;
    public double sleepDayCount = 0;
    public long totalLightSleep = 0;
    public long totalDeepSleep = 0;
    public long totalSleepMovement = 0;
    public long totalSleepInterruptions = 0;
    public long totalSleepDebt = 0;
    public long averageSleepDebt = 0;
    public long averageSleepStart = 0;
    public long averageSleepEnd = 0;

    public long totalActiveTime = 0;

    @Override
    public int compareTo(Object another) {
        PeriodSummary delta = (PeriodSummary) another;
        // A null argument sorts this object after it. Any other type throws ClassCastException on
        // the cast.
        return ((delta != null) && (startDay < delta.startDay)) ? -1 : ((delta != null) && (startDay == delta.startDay)) ? 0 : 1;
    }

    /**
     * Number of sessions recorded over the period's days, all session types together.
     */
    public final int getSessionCount() {
        int count = 0;
        for (DaySummary day : days) {
            count += day.recordCount();
        }
        return count;
    }

    public final int totalSteps() {
        int sum = 0;
        for (DaySummary day : days) {
            sum += day.totalSteps();
        }
        return sum;
    }

    /**
     * Unlike DaySummary.summaryFor, other adds only the stored duration, with no time derived from
     * active time. Running and walking add each day's step calories and time on top of the stored
     * entries.
     */
    @Override
    public final ActivityEntry summaryFor(SessionType type) {
        ActivityEntry result = new ActivityEntry();
        for (DaySummary day : days) {
            ActivityEntry dayResult = day.sessionTotals.get(type);
            if (SessionType.running.equals(type)) {
                result.duration += day.runTime;
                result.calories += day.runSteps * day.runCaloriesPerStep;
            } else if (SessionType.walking.equals(type)) {
                result.duration += day.walkTime;
                result.calories += day.walkSteps * day.walkCaloriesPerStep;
            } else if (SessionType.other.equals(type)) {
                result.calories += day.otherSteps * day.walkCaloriesPerStep;
            }

            if (dayResult != null) {
                result.count += dayResult.count;
                result.calories += dayResult.calories;
                result.duration += dayResult.duration;
            }
        }

        return result;
    }

    /**
     * Field names without a SerializedName annotation, such as the computed totals, are written
     * under their own names.
     */
    public final String toJson() {
        return new Gson().toJson(this);
    }

    public static PeriodSummary fromJson(String json) {
        return new Gson().fromJson(json, PeriodSummary.class);
    }

    /**
     * Every aggregate is reset first, so calling this again on the same days gives the same result
     * rather than doubling the totals.
     */
    public final void recalculate(PersonalProfile profile) {
        // A profile target of zero or below falls back to 8 hours.
        long targetSleepTime = (profile.sleepDayTarget > 0) ? profile.sleepDayTarget : (8 * DateUtils.HOUR_IN_MILLIS);
        dayCount = 0;
        activeDayCount = 0;
        sleepDayCount = 0;
        totalLightSleep = 0;
        totalDeepSleep = 0;
        totalSleepMovement = 0;
        totalSleepInterruptions = 0;
        totalSleepDebt = 0;
        averageSleepDebt = 0;
        averageSleepStart = 0;
        averageSleepEnd = 0;
        totalActiveTime = 0;
        totalCalories = 0;
        totalCaloriesBasal = 0;
        totalStepSessionTime = 0;
        totalStandingTime = 0;
        totalCaloriesIntake = 0;
        totalHydrationIntake = 0;

        long sleepStartSum = 0;
        long sleepEndSum = 0;

        for (DaySummary day : days) {
            dayCount++;
            // A day counts as a sleep day only if it has light or deep sleep. Days with no sleep
            // add nothing to the sleep sums.
            if (day.deepSleepTime + day.lightSleepTime > 0) {
                sleepDayCount++;
                totalLightSleep += day.lightSleepTime;
                totalDeepSleep += day.deepSleepTime;
                totalSleepMovement += day.sleepMovementTime;
                long sleepTime = day.lightSleepTime+day.deepSleepTime;
                // Debt is signed: 7 h of sleep against an 8 h target adds -1 h, and 9 h adds +1 h.
                totalSleepDebt += (sleepTime-targetSleepTime);
                totalSleepInterruptions += day.sleepInterruptionCount;
                // Sleep start and end are stored as offsets from dayStart, so days on different
                // dates can be averaged; a zero time is skipped but the day still counts in the
                // divisor.
                if (day.sleepStart>0) {
                    sleepStartSum += (day.sleepStart-day.dayStart);
                }
                if (day.sleepEnd>0) {
                    sleepEndSum += (day.sleepEnd-day.dayStart);
                }
            }
            // A day is active if it has any steps, standing time, active time or calories.
            if (day.totalSteps + day.standingTime + day.activeTime + day.calories > 0) {
                activeDayCount++;
                totalStepSessionTime += day.totalSteps;
                totalActiveTime += day.activeTime;
                totalStandingTime += day.standingTime;
                totalCalories += day.calories;
                totalCaloriesBasal += day.caloriesBasal;
                totalCaloriesIntake += day.caloriesIntake;
                totalHydrationIntake += day.hydrationIntake;
            }
        }
        if (sleepDayCount>0){
            Date baseDate = org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DATE);
            // The average offset is placed on today's midnight, giving a timestamp whose clock
            // time is the average. For example, offsets of 22 h and 24 h average to 23 h, which
            // lands on today at 23:00.
            averageSleepStart = (long) (baseDate.getTime()+(((double)sleepStartSum / sleepDayCount)));
            averageSleepEnd = (long) (baseDate.getTime()+(((double)sleepEndSum / sleepDayCount)));
            averageSleepDebt = (long) (((double)totalSleepDebt / sleepDayCount));
        }
    }

    public final TreeMap<Long, Integer> stepsByDay() {
        int sum;
        Integer dayValue;
        TreeMap<Long, Integer> result = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        for (DaySummary day : days) {
            sum = day.totalSteps();
            cal.setTimeInMillis(day.dayStart);
            // Keys are the dayStart truncated to local midnight, and days that fall on the same
            // date are summed into one entry; the TreeMap keeps them in date order.
            long time = org.apache.commons.lang3.time.DateUtils.truncate(cal, Calendar.DATE).getTimeInMillis();
            dayValue = result.get(time);
            sum = sum + ((dayValue != null) ? dayValue : 0);
            result.put(time, sum);
        }
        return result;
    }

    public final TreeMap<Long, Integer> weightByDay() {
        int sum;
        TreeMap<Long, Integer> result = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        for (DaySummary day : days) {
            sum = (int) day.weight;
            cal.setTimeInMillis(day.dayStart);
            long time = org.apache.commons.lang3.time.DateUtils.truncate(cal, Calendar.DATE).getTimeInMillis();
            // Put replaces rather than adds, so when two days share a date the later one in the
            // list wins; the weight is truncated to int.
            result.put(time, sum);
        }
        return result;
    }

    public final TreeMap<Long, Integer> hydrationByDay() {
        int sum;
        Integer dayValue;
        TreeMap<Long, Integer> result = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        for (DaySummary day : days) {
            // Each day's value is truncated to int before summing, so 1.9 and 1.9 on the same date
            // give 2, not 3.
            sum = (int) day.hydrationIntake;
            cal.setTimeInMillis(day.dayStart);
            long time = org.apache.commons.lang3.time.DateUtils.truncate(cal, Calendar.DATE).getTimeInMillis();
            dayValue = result.get(time);
            sum = sum + ((dayValue != null) ? dayValue : 0);
            result.put(time, sum);
        }
        return result;
    }

    public final TreeMap<Long, Integer> caloriesIntakeByDay() {
        int sum;
        Integer dayValue;
        TreeMap<Long, Integer> result = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        for (DaySummary day : days) {
            sum = (int) day.caloriesIntake;
            cal.setTimeInMillis(day.dayStart);
            long time = org.apache.commons.lang3.time.DateUtils.truncate(cal, Calendar.DATE).getTimeInMillis();
            dayValue = result.get(time);
            sum = sum + ((dayValue != null) ? dayValue : 0);
            result.put(time, sum);
        }
        return result;
    }

    public final TreeMap<Long, Integer> caloriesByDay() {
        int sum;
        Integer dayValue;
        TreeMap<Long, Integer> result = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        for (DaySummary day : days) {
            sum = (int) day.calories;
            cal.setTimeInMillis(day.dayStart);
            long time = org.apache.commons.lang3.time.DateUtils.truncate(cal, Calendar.DATE).getTimeInMillis();
            dayValue = result.get(time);
            sum = sum + ((dayValue != null) ? dayValue : 0);
            result.put(time, sum);
        }
        return result;
    }

    @Override
    public final long deepSleepTime() {
        return totalDeepSleep;
    }

    @Override
    public final long lightSleepTime() {
        return totalLightSleep;
    }

    /**
     * Duration and distance are joined by an HTML line break, so the result is meant for HTML
     * text.
     */
    public static String formatSummary(ActivityEntry summary) {
        String value1 = TimeFormat.formatHoursMinutes(summary.duration, false, true);
        // The leading spaces indent the distance line under the duration.
        String value2 = "  " + DistanceUnit.formatWith(summary.distance, true, true, DistanceUnit.defaultUnit(), null, null);
        return value1 + "<br>" + value2;
    }
}
