package com.torrolix.and.gliderun.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time units (each with its symbol and length in ms) and the date, time and duration texts of
 * the screens. Durations are given in milliseconds unless a unit is passed. A "styled" text is
 * HTML, with its smaller parts in small tags.
 */
public enum TimeFormat {
    millis("ms", 1L),
    second("s", 1000L),
    minute("min", 60000L),
    hour("h", 3600000L);

    public final String symbol;
    public final long millisPerUnit;

    TimeFormat(String symbol, long millisPerUnit) {
        this.symbol = symbol;
        this.millisPerUnit = millisPerUnit;
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    public static String formatDateAbbrev(Date date) {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date);
    }

    public static String formatDateLong(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    public static String formatDateMedium(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    public static String formatDateTime(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    public static String formatDateTimeMillis(long millis) {
        return formatDateTime(new Date(millis));
    }

    /**
     * "from - to", or null (no subtitle) for a list that is not limited to a period.
     */
    public static String formatDateRange(Date from, Date to) {
        return from == null || to == null ? null : formatDate(from) + " - " + formatDate(to);
    }

    public static String formatDayMonth(Date date) {
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(date);
    }

    public static String formatMonthYear(Date date) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date);
    }

    public static String formatWeekNumber(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        if (week == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
            year++;
        } else if (week >= 52 && calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
            year--;
        }
        return new SimpleDateFormat("'W'w", Locale.getDefault()).format(date) + " " + year;
    }

    /**
     * Date and time to the second.
     */
    public static String formatWeekYear(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
    }

    public static String formatWeekday(Calendar calendar) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.getTime());
    }

    public static String formatTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    public static String formatTime(long millis) {
        return formatTime(new Date(millis));
    }

    public static String formatForPeriod(Date date, PeriodSpan period) {
        switch (period) {
            case week:
                return formatWeekNumber(date);
            case month:
                return formatMonthYear(date);
            case year:
                return new SimpleDateFormat("yyyy", Locale.getDefault()).format(date);
            default:
                return formatDate(date);
        }
    }

    /**
     * "h:mm" of a time of day.
     */
    public static String formatClockHm(int hour, int minute) {
        return String.format(Locale.US, "%d:%02d", hour, minute);
    }

    /**
     * A duration as a clock: "m:ss" (or "h:mm:ss") with seconds, else "h:mm".
     */
    public static String formatClock(long millis, boolean withSeconds) {
        long seconds = millis / 1000L;
        if (!withSeconds) {
            return formatClockHm((int) (seconds / 3600L), (int) (seconds / 60L % 60L));
        }
        if (seconds >= 3600L) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * "h:mm:ss", which parseDuration reads back.
     */
    public static String formatHms(int hours, int minutes, int seconds, boolean styled) {
        String hm = String.format(Locale.US, "%d:%02d", hours, minutes);
        String s = String.format(Locale.US, ":%02d", seconds);
        return styled ? hm + "<small>" + s + "</small>" : hm + s;
    }

    /**
     * "h:mm:ss"; "m:ss" below one hour unless withHours.
     */
    public static String formatHmsFromMillis(long millis, boolean withHours, boolean styled) {
        long seconds = millis / 1000L;
        int hours = (int) (seconds / 3600L);
        int minutes = (int) (seconds / 60L % 60L);
        if (hours == 0 && !withHours) {
            String s = String.format(Locale.US, ":%02d", seconds % 60L);
            return minutes + (styled ? "<small>" + s + "</small>" : s);
        }
        return formatHms(hours, minutes, (int) (seconds % 60L), styled);
    }

    public static String formatDurationFromMillis(long millis, boolean withHours, boolean styled) {
        return formatHmsFromMillis(millis, withHours, styled);
    }

    /**
     * "7h 05m", or "7h 05m 09s" with seconds; minutes alone ("5m") below one hour.
     */
    public static String formatHoursMinutes(long millis, boolean withSeconds, boolean styled) {
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        StringBuilder sb = new StringBuilder();
        if (hours != 0) {
            sb.append(hours).append(unit("h", styled)).append(' ');
            sb.append(String.format(Locale.US, "%02d", Math.abs(seconds / 60L % 60L)));
        } else {
            sb.append(seconds / 60L % 60L);
        }
        sb.append(unit("m", styled));
        if (withSeconds) {
            sb.append(' ').append(String.format(Locale.US, "%02d", Math.abs(seconds % 60L))).append(unit("s", styled));
        }
        return sb.toString();
    }

    /**
     * "95m 05s": whole minutes, then seconds.
     */
    public static String formatMinutesSeconds(long millis, boolean styled) {
        long seconds = millis / 1000L;
        return seconds / 60L + unit("m", styled) + " " + String.format(Locale.US, "%02d", Math.abs(seconds % 60L)) + unit("s", styled);
    }

    /**
     * A value given in unit, with the unit's symbol: 250 with millis gives "250 ms".
     */
    public static String formatDuration(long value, TimeFormat unit) {
        return TextFormat.formatWithUnit(value, 0, 0, unit.symbol);
    }

    private static String unit(String symbol, boolean styled) {
        return styled ? "<small>" + symbol + "</small>" : symbol;
    }

    /**
     * Reads "h:mm:ss", "m:ss" or "s" (the fields from the right are seconds, minutes, hours) and
     * returns milliseconds. Empty text is 0.
     */
    public static long parseDuration(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return 0L;
        }
        String[] parts = trimmed.split(":");
        long seconds = 0L;
        for (String part : parts) {
            seconds = seconds * 60L + Long.parseLong(part.trim());
        }
        return seconds * 1000L;
    }

    /**
     * Reads a time as the screens write it (the locale's short or medium time, as formatTime, or
     * "h:mm") into a calendar of today with that hour and minute; empty or unreadable text gives
     * the current time.
     */
    public static Calendar parseTimeOfDay(String text) {
        Calendar calendar = Calendar.getInstance();
        for (int style : new int[] {DateFormat.SHORT, DateFormat.MEDIUM}) {
            Date time = DateFormat.getTimeInstance(style).parse(text.trim(), new ParsePosition(0));
            if (time != null) {
                text = new SimpleDateFormat("H:mm", Locale.US).format(time);
                break;
            }
        }
        String[] parts = text.trim().split(":");
        if (parts.length >= 2) {
            try {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
                calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            } catch (NumberFormatException e) {
                return Calendar.getInstance();
            }
        }
        return calendar;
    }

    /**
     * Whole minutes for a device alarm, which takes two digits: empty text gives 0, and the value
     * is kept within 0..99.
     */
    public static int parseClamped(String text) {
        String trimmed = text.trim();
        int value = trimmed.isEmpty() ? 0 : Integer.parseInt(trimmed);
        return Math.max(0, Math.min(99, value));
    }

    /**
     * The day of date with the hour, minute and second of time.
     */
    public static Date mergeTime(Date date, Date time) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar clock = Calendar.getInstance();
        clock.setTime(time);
        day.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, clock.get(Calendar.SECOND));
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /**
     * Start of the day, week (from Monday, as the stats weeks), month or year that holds millis.
     */
    public static Date startOfPeriod(long millis, PeriodSpan period) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (period) {
            case week:
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                if (calendar.getTimeInMillis() > millis) {
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                }
                break;
            case month:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case year:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
        return calendar.getTime();
    }

    /**
     * Last millisecond of the period that holds millis.
     */
    public static Date endOfPeriod(long millis, PeriodSpan period) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfPeriod(millis, period));
        switch (period) {
            case week:
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case month:
                calendar.add(Calendar.MONTH, 1);
                break;
            case year:
                calendar.add(Calendar.YEAR, 1);
                break;
            default:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        return new Date(calendar.getTimeInMillis() - 1L);
    }

    /**
     * Chart labels for epoch milliseconds in the given date pattern.
     */
    public static NumberFormat timeFormat(final String pattern) {
        return new LabelFormat() {
            @Override
            String label(double value) {
                return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date((long) value));
            }
        };
    }

    public static NumberFormat timeOfDayFormat() {
        return new LabelFormat() {
            @Override
            String label(double value) {
                return formatTime((long) value);
            }
        };
    }

    /**
     * Chart labels for elapsed seconds.
     */
    public static NumberFormat durationSecondsFormat() {
        return new LabelFormat() {
            @Override
            String label(double value) {
                return formatHmsFromMillis((long) (value * 1000d), false, false);
            }
        };
    }

    /**
     * Chart labels for millisecond values: a duration, or else a time of day.
     */
    public static NumberFormat formatDurationOrTime(final boolean duration) {
        return new LabelFormat() {
            @Override
            String label(double value) {
                return duration ? formatHoursMinutes((long) value, false, false) : formatTime((long) value);
            }
        };
    }

    private abstract static class LabelFormat extends NumberFormat {
        abstract String label(double value);

        @Override
        public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append(label(number));
        }

        @Override
        public final StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append(label(number));
        }

        @Override
        public final Number parse(String source, ParsePosition parsePosition) {
            return null;
        }
    }
}
