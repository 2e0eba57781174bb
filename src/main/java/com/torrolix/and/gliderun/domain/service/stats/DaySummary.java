/*
 * Stores one day's activity, sleep, step and intake figures as Gson-serialized fields, and derives
 * per-type activity views from them. summaryFor merges the stored per-type session totals with the
 * day's own run, walk and other step figures. applySleepFilter rewrites heart rate zones using the
 * sleepStart, sleepEnd and sleepEnabled fields. The static helpers build Calendar starts for a
 * day, week, month or year, with an offset, in the default time zone. PeriodSummary aggregates
 * lists of these objects.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.torrolix.and.gliderun.domain.entity.SessionType;


import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DaySummary implements SessionSummary {
    @SerializedName("sAT")
    public Map<SessionType, ActivityEntry> sessionTotals = new HashMap<>();

    @SerializedName("gM")
    public long goalMillis;

    @SerializedName("dS")
    public long dayStart;

    @SerializedName("dE")
    public long dayEnd;

    @SerializedName("tDSl")
    public long deepSleepTime;

    @SerializedName("tLSl")
    public long lightSleepTime;

    @SerializedName("tSd")
    public long standingTime;

    @SerializedName("tAc")
    public long activeTime;

    @SerializedName("tSe")
    public long sessionTime;

    @SerializedName("sIM")
    public long sleepMovementTime;

    @SerializedName("sIC")
    public int sleepInterruptionCount;

    @SerializedName("tUn")
    public long unknownTime;

    @SerializedName("tPS")
    public long stepSessionTime;

    @SerializedName("tCa")
    public double calories;

    @SerializedName("tCaB")
    public double caloriesBasal;

    @SerializedName("we")
    public double weight;

    @SerializedName("bmi")
    public double bmi;

    @SerializedName("caIn")
    public double caloriesIntake;

    @SerializedName("hyIn")
    public double hydrationIntake;

    @SerializedName("slSta")
    public long sleepStart;

    @SerializedName("slSto")
    public long sleepEnd;

    @SerializedName("gNORT")
    public long runTime;

    @SerializedName("gNORS")
    public long runSteps;

    @SerializedName("gNOWT")
    public long walkTime;

    @SerializedName("gNOWS")
    public long walkSteps;

    @SerializedName("gNOOS")
    public long otherSteps;

    @SerializedName("pS")
    public double walkCaloriesPerStep;

    @SerializedName("pSR")
    public double runCaloriesPerStep;
    /**
     * When false, applySleepFilter returns every zone unchanged.
     */
    public boolean sleepEnabled;
    /**
     * All steps of the day, inside and outside tracked periods.
     */
    public long totalSteps;

    public DaySummary() {
    }

    /**
     * Copies every field, but sessionTotals is assigned rather than copied, so both objects share
     * one map and an entry change through either one shows in both.
     */
    public DaySummary(DaySummary origin) {
        goalMillis = origin.goalMillis;
        dayStart = origin.dayStart;
        dayEnd = origin.dayEnd;
        deepSleepTime = origin.deepSleepTime;
        lightSleepTime = origin.lightSleepTime;
        standingTime = origin.standingTime;
        activeTime = origin.activeTime;
        sessionTime = origin.sessionTime;
        sleepMovementTime = origin.sleepMovementTime;
        sleepInterruptionCount = origin.sleepInterruptionCount;
        unknownTime = origin.unknownTime;
        stepSessionTime = origin.stepSessionTime;
        calories = origin.calories;
        caloriesBasal = origin.caloriesBasal;
        weight = origin.weight;
        bmi = origin.bmi;
        caloriesIntake = origin.caloriesIntake;
        hydrationIntake = origin.hydrationIntake;
        sleepStart = origin.sleepStart;
        sleepEnd = origin.sleepEnd;
        runTime = origin.runTime;
        runSteps = origin.runSteps;
        walkTime = origin.walkTime;
        walkSteps = origin.walkSteps;
        otherSteps = origin.otherSteps;
        walkCaloriesPerStep = origin.walkCaloriesPerStep;
        runCaloriesPerStep = origin.runCaloriesPerStep;
        totalSteps = origin.totalSteps;
        sessionTotals = origin.sessionTotals;
    }

    /**
     * Keeps the date and zeroes the time fields in the default time zone, so 14:35 on a given day
     * becomes 00:00 of that day.
     */
    public static Calendar startOfDay(Date date) {
        Calendar dayCal = Calendar.getInstance();
        // set hour of day to 00
        dayCal.setTime(date);
        dayCal.set(Calendar.SECOND, 0);
        dayCal.set(Calendar.MINUTE, 0);
        dayCal.set(Calendar.MILLISECOND, 0);
        dayCal.set(Calendar.HOUR_OF_DAY, 0);
        return dayCal;
    }

    /**
     * Truncation already lands on day 1 at midnight, and the offset is applied last. For example,
     * March 15 with offsetMonth -1 gives February 1 at 00:00.
     */
    public static Calendar monthStart(Date now,int offsetMonth) {
        Calendar startCal = Calendar.getInstance();
        Date startDate = org.apache.commons.lang3.time.DateUtils.truncate(now, Calendar.MONTH);
        startCal.setTime(startDate);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.add(Calendar.MONTH, offsetMonth);
        return startCal;
    }

    public static Calendar weekStart(Date now, int offsetWeek) {
        Calendar startCal = Calendar.getInstance();
        Date startDate = org.apache.commons.lang3.time.DateUtils.truncate(now, Calendar.DATE);
        startCal.setTime(startDate);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        // DAY_OF_WEEK resolves within the calendar's week, which starts on Monday here whatever
        // the locale, so a Sunday belongs to the week of the Monday before it.
        startCal.setFirstDayOfWeek(Calendar.MONDAY);
        startCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Moves whole weeks from that Monday, so offsetWeek -1 gives the previous week's Monday
        // and 0 gives the current one.
        startCal.add(Calendar.DAY_OF_YEAR, 7 * offsetWeek);
        return startCal;
    }

    public static Calendar yearStart(Date now, int offsetYear) {
        Calendar startCal = Calendar.getInstance();
        Date startDate = org.apache.commons.lang3.time.DateUtils.truncate(now, Calendar.MONTH);
        startCal.setTime(startDate);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        // Setting DAY_OF_YEAR to 1 moves the date to January 1 whatever month truncation left.
        // August 10 with offsetYear 0 gives January 1 of that year, and with -1 gives January 1 of
        // the year before.
        startCal.set(Calendar.DAY_OF_YEAR, 1);
        startCal.add(Calendar.YEAR, offsetYear);
        return startCal;
    }

    /**
     * Narrows the long field to int, so a count above Integer.MAX_VALUE does not survive the cast.
     */
    public final int totalSteps() {
        return (int) totalSteps;
    }

    /**
     * Returns a new entry and never the stored one, so callers can change it without touching
     * sessionTotals; an unknown type with no stored entry yields all zeros.
     */
    @Override
    public final ActivityEntry summaryFor(SessionType type) {
        ActivityEntry source = sessionTotals.get(type);
        ActivityEntry result = new ActivityEntry();
        if (source != null) {
            result.duration = source.duration;
            result.count = source.count;
            result.calories = source.calories;
        }

        // Running and walking add step-based figures on top of the stored session totals. For
        // example, runSteps 2000 at runCaloriesPerStep 0.05 adds 100 calories.
        if (SessionType.running.equals(type)) {
            result.duration += runTime;
            result.calories += (double) runSteps * runCaloriesPerStep;
        } else if (SessionType.walking.equals(type)) {
            result.duration += walkTime;
            result.calories += (double) walkSteps * walkCaloriesPerStep;
        } else if (SessionType.other.equals(type)) {
            // For other, the stored duration is replaced, not added to, by the active time left
            // after running and walking, clamped at 0. For example, 60 min active, 20 min run and
            // 30 min walk gives 10 min. Its steps are priced at the walking rate.
            result.duration = Math.max(0, activeTime - runTime - walkTime);
            result.calories += (double) otherSteps * walkCaloriesPerStep;
        }
        return result;
    }

    /**
     * Number of sessions recorded on this day, all session types together.
     */
    public final int recordCount() {
        int count = 0;
        for (ActivityEntry entry : sessionTotals.values()) {
            count += entry.count;
        }
        return count;
    }

    /**
     * The local day starts five hours before dayStart and lasts exactly DAY_IN_MILLIS, so
     * localDayEnd minus localDayStart is always 24 hours.
     */
    public final long localDayStart() {
        return dayStart - DateUtils.HOUR_IN_MILLIS * 5;
    }

    public final long localDayEnd() {
        return dayStart - DateUtils.HOUR_IN_MILLIS * 5 + DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Both bounds are inclusive, so a timestamp exactly at localDayEnd counts for this day and
     * also equals the next day's start if that day's dayStart is 24 hours later.
     */
    public final boolean isInDay(long date) {
        return (date >= localDayStart()) && (date <= localDayEnd());
    }

    @Override
    public final long deepSleepTime() {
        return deepSleepTime;
    }

    @Override
    public final long lightSleepTime() {
        return lightSleepTime;
    }

    /**
     * A null zone and a disabled sleep setting both pass through unchanged.
     */
    public final Integer applySleepFilter(Integer rawZone, long timestamp) {
        if (rawZone == null)
            return rawZone;
        if (!sleepEnabled)
            return rawZone;

        // The sleep window is half-open: sleepStart counts as sleep and sleepEnd does not. Inside
        // it, any zone that is not light becomes 100, which isLightZone accepts.
        if (timestamp >= sleepStart && timestamp < sleepEnd) {
            if (!HeartRateZones.isLightZone(rawZone))
                return 100; //Override zones during sleep as light
        } else {
            // Outside sleep, light zones, including 0, become 200, which falls in the moderate
            // range of HeartRateZones.
            if (HeartRateZones.isLightZone(rawZone))
                return 200; //Override light zones out of sleep
        }
        return rawZone;
    }
}
