package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.R;

/**
 * Calendar period that statistics are grouped by. The ordinal is stored in the preferences, so
 * the order must not change. durationMillis is the nominal length (30 days for a month, 365 for
 * a year); TimeFormat.startOfPeriod/endOfPeriod give the calendar bounds.
 */
public enum PeriodSpan {
    day(R.string.general_period_day, 86400000L),
    week(R.string.general_period_week, 7L * 86400000L),
    month(R.string.general_period_month, 30L * 86400000L),
    year(R.string.general_period_year, 365L * 86400000L);

    public final int resourceId;
    public final long durationMillis;

    PeriodSpan(int resourceId, long durationMillis) {
        this.resourceId = resourceId;
        this.durationMillis = durationMillis;
    }
}
