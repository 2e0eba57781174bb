/*
 * Checks TimeFormat's round trips and bounds. It covers durations formatted and parsed back, and a
 * date merged with a parsed time of day. It also checks period starts and ends that tile time,
 * week bounds in a locale whose weeks start on Sunday, and clamped number parsing.
 */
package com.torrolix.and.gliderun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrolix.and.gliderun.domain.service.stats.DaySummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {
    @Test
    public void durationTypedInAFieldReadsBackToTheSameMilliseconds() {
        // 1 h 2 min 3 s is 3,723,000 ms, formatted with hours as 1:02:03.
        long millis = (1 * 3600 + 2 * 60 + 3) * 1000L;
        assertEquals("1:02:03", TimeFormat.formatHmsFromMillis(millis, true, false));
        assertEquals(millis, TimeFormat.parseDuration(TimeFormat.formatHmsFromMillis(millis, true, false)));
        // Without hours, 125,000 ms is 2 min 5 s, and parsing still gives it back.
        assertEquals(125000L, TimeFormat.parseDuration(TimeFormat.formatHmsFromMillis(125000L, false, false)));
        assertEquals(0L, TimeFormat.parseDuration(" "));
    }

    @Test
    public void dateAndTimeOfDayMergeIntoOneInstant() {
        // The day is set late in the evening. Merging must keep its date but take the hour and
        // minute from the parsed 7:45.
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 9, 23, 59, 0);
        Calendar time = TimeFormat.parseTimeOfDay(TimeFormat.formatClockHm(7, 45));
        Calendar merged = Calendar.getInstance();
        merged.setTime(TimeFormat.mergeTime(day.getTime(), time.getTime()));
        assertEquals(9, merged.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, merged.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, merged.get(Calendar.MINUTE));
    }

    @Test
    public void periodBoundsHoldTheDateAndMeetTheNextPeriod() {
        long now = new Date().getTime();
        for (PeriodSpan span : PeriodSpan.values()) {
            Date start = TimeFormat.startOfPeriod(now, span);
            Date end = TimeFormat.endOfPeriod(now, span);
            assertTrue(span.name(), start.getTime() <= now && now <= end.getTime());
            // One millisecond past the end is the next period's own start, so periods meet with no
            // gap or overlap.
            assertEquals(span.name(), end.getTime() + 1, TimeFormat.startOfPeriod(end.getTime() + 1, span).getTime());
        }
    }

    @Test
    public void theSessionsOfAStatsWeekRunFromItsMondayToItsSundayInASundayFirstLocale() {
        Locale locale = Locale.getDefault();
        // The US locale starts weeks on Sunday. The default is restored in finally so later tests
        // keep their own locale.
        Locale.setDefault(Locale.US);
        try {
            Calendar sunday = Calendar.getInstance();
            sunday.set(2026, Calendar.MARCH, 15, 10, 0, 0);
            Date monday = DaySummary.weekStart(sunday.getTime(), 0).getTime();
            // A Sunday belongs to the week starting on the Monday six days earlier, and
            // TimeFormat's week start agrees with it.
            assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 9).getTime(), monday);
            assertEquals(monday, TimeFormat.startOfPeriod(sunday.getTimeInMillis(), PeriodSpan.week));
            assertTrue(TimeFormat.endOfPeriod(monday.getTime(), PeriodSpan.week).after(sunday.getTime()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deviceAlarmMinutesStayWithinTwoDigits() {
        // Values above two digits clamp to 99; an empty string gives 0.
        assertEquals(99, TimeFormat.parseClamped("120"));
        assertEquals(0, TimeFormat.parseClamped(""));
    }
}
