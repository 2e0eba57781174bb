package com.torrolix.and.gliderun.util;

import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Speed and pace units. Speeds are stored in m/s. A speed unit's value is m/s times its factor; a
 * pace unit's value is the minutes taken for factor metres, written "m:ss".
 */
public enum SpeedUnit implements Labeled {
    km_h("km/h", 3.6d, false),
    mph("mph", 2.23693629d, false),
    min_Km("min/km", 1000d, true),
    min_mile("min/mi", 1609.344d, true);

    public final String symbol;
    private final double factor;
    private final boolean pace;

    SpeedUnit(String symbol, double factor, boolean pace) {
        this.symbol = symbol;
        this.factor = factor;
        this.pace = pace;
    }

    /**
     * From m/s to unit: 2.5 m/s is 9 km/h or 6.67 min/km. A pace of no speed is 0.
     */
    public static double toUnit(double metersPerSecond, SpeedUnit unit) {
        if (unit.pace) {
            return metersPerSecond > 0 ? unit.factor / metersPerSecond / 60d : 0d;
        }
        return metersPerSecond * unit.factor;
    }

    /**
     * From unit to m/s, the inverse of toUnit.
     */
    public static double fromUnit(double value, SpeedUnit unit) {
        if (unit.pace) {
            return value > 0 ? unit.factor / (value * 60d) : 0d;
        }
        return value / unit.factor;
    }

    public static SpeedUnit getSpeedUnit() {
        return AppSettings.isMetricUnits() ? km_h : mph;
    }

    public static SpeedUnit getPaceUnit() {
        return AppSettings.isMetricUnits() ? min_Km : min_mile;
    }

    private static String formatValue(double metersPerSecond, SpeedUnit unit) {
        double value = toUnit(metersPerSecond, unit);
        if (unit.pace) {
            return TimeFormat.formatClock(Math.round(value * 60d) * 1000L, true);
        }
        return ViewUtils.formatNumberWithDigits(value, 1, 0);
    }

    private static String formatWith(double metersPerSecond, SpeedUnit unit) {
        return formatValue(metersPerSecond, unit) + TextFormat.wrapUnit(unit.symbol, true, true, true);
    }

    /**
     * The speed in the user's speed unit, with its symbol (styled).
     */
    public static String formatSpeed(double metersPerSecond) {
        return formatWith(metersPerSecond, getSpeedUnit());
    }

    /**
     * The speed as a pace in the user's pace unit, with its symbol (styled).
     */
    public static String formatDefaultSpeed(double metersPerSecond) {
        return formatWith(metersPerSecond, getPaceUnit());
    }

    /**
     * The value alone in unit, or "" when it equals blankValue (for edit fields).
     */
    public static String formatSpeedUnit(double metersPerSecond, SpeedUnit unit, double blankValue) {
        return metersPerSecond == blankValue ? "" : formatValue(metersPerSecond, unit);
    }

    /**
     * Reads a value written in unit ("m:ss" for a pace) and returns m/s; empty text gives 0.
     */
    public static double parseSpeed(String text, SpeedUnit unit) {
        if (unit.pace) {
            return fromUnit(TimeFormat.parseDuration(text) / 60000d, unit);
        }
        return fromUnit(ViewUtils.parseNumberOr(text, 0d), unit);
    }

    /**
     * Chart labels of m/s values in unit.
     */
    public static NumberFormat createNumberFormat(final SpeedUnit unit) {
        return new NumberFormat() {
            @Override
            public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(formatValue(number, unit));
            }

            @Override
            public final StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                return format((double) number, toAppendTo, pos);
            }

            @Override
            public final Number parse(String source, ParsePosition parsePosition) {
                return null;
            }
        };
    }

    @Override
    public final String getLabel() {
        return symbol;
    }
}
