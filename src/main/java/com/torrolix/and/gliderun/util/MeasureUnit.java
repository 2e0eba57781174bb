/*
 * Converts, formats and parses volume amounts held in litres, for two units: litres and ounces.
 * Each constant's factor turns a litre amount into that unit's number. Formatting multiplies by
 * the factor and parsing divides by it, so a value parsed with one unit formats back to the
 * entered number apart from rounding. The format helpers share one rule: a value equal to the
 * given default yields the default text, or an empty string when there is none, instead of a
 * number. numberFormat wraps the same formatting in a NumberFormat for callers that need one.
 */
package com.torrolix.and.gliderun.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

public enum MeasureUnit implements Labeled {
    l("l", 1), oz("oz", 33.8140227);

    public static final double[] PRECISION_STEPS = new double[]{0.1, 0.25, 0.33};
    /**
     * Enum constants are initialised before this static field, so oz.factor is already set. Each
     * entry is the litre amount that formats as 1, 4 or 8 ounces; for example, 1 / 33.8140227 is
     * about 0.0296 litres.
     */
    public static final double[] OUNCE_STEPS = new double[]{1 / oz.factor, 4 / oz.factor, 8 / oz.factor};

    String symbol;
    /**
     * Multiplier from litres to this unit's number: 1 for l, and 33.8140227 for oz.
     */
    private double factor;

    public static double toMetric(double value, MeasureUnit measureUnit) {
        return value * measureUnit.factor;
    }

    public static String formatValue(double value, MeasureUnit measureUnit, Double optionalDefault) {
        return formatValueOrDefault(value, measureUnit, optionalDefault, null);
    }

    /**
     * Example: value 0.5 with default 0.0 and unit oz formats 0.5 * 33.8140227, about 16.9. Value
     * 0.0 with that default returns the default text, or an empty string when the text is null. A
     * null default always formats the number.
     */
    private static String formatValueOrDefault(double value, MeasureUnit measureUnit, Double optionalDefault, String optionalDefaultText) {
        if ((optionalDefault == null) || (value != optionalDefault)) {
            return ViewUtils.formatNumber(value * measureUnit.factor);
        } else if (optionalDefaultText != null) {
            return optionalDefaultText;
        } else {
            return "";
        }
    }

    public static String formatMetricValue(double value, Double optionalDefault) {
        return formatWithUnitOrDefault(value, l, false, optionalDefault, null);
    }

    public static String formatMetric(double value) {
        return formatWithUnit(value, l, true, true);
    }

    public static String formatWithUnit(double value, MeasureUnit measureUnit, boolean unitSymbol, boolean htmlEnabled) {
        return formatValueOrDefault(value, measureUnit, null, null) + TextFormat.wrapUnit(measureUnit.symbol, unitSymbol, htmlEnabled, true);
    }

    public static String formatWithUnitOrDefault(double value, MeasureUnit measureUnit, boolean unitSymbol, Double optionalDefault, String optionalDefaultText) {
        // When the value differs from the default, the inner call always takes its numeric branch.
        // The unit is therefore appended only to a number and never to the default text.
        if ((optionalDefault == null) || (value != optionalDefault)) {
            return formatValueOrDefault(value, measureUnit, optionalDefault, optionalDefaultText) + TextFormat.wrapUnit(measureUnit.symbol, true, unitSymbol, true);
        }
        if (optionalDefaultText != null) {
            return optionalDefaultText;
        } else {
            return "";
        }
    }

    public static double parseValue(String valueText, MeasureUnit measureUnit, Double optionalDefault) {
        // Dividing by the factor turns the entered unit number back into litres, the inverse of
        // the multiplication in formatValueOrDefault.
        return ViewUtils.parseNumberOr(valueText, optionalDefault) / measureUnit.factor;
    }

    MeasureUnit(String symbol, double factor) {
        this.symbol = symbol;
        this.factor = factor;
    }

    public static MeasureUnit getMetric() {
        return l;
    }

    public static MeasureUnit getPreferred() {
        return AppSettings.isMetricUnits() ? l : oz;
    }

    @Override
    public final String getLabel() {
        return symbol;
    }

    public static NumberFormat numberFormat(final MeasureUnit unit) {
        final boolean spaced = false;

        // Each format call appends the number, converted from litres to this unit, with its unit
        // symbol to the caller's buffer and returns that same buffer. The field position is
        // ignored.
        return new NumberFormat() {
            @Override
            public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                return formatTo(number, toAppendTo);
            }

            @Override
            public final StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                // The long overload widens its argument to double so that both overloads share
                // formatTo.
                return formatTo(number, toAppendTo);
            }

            private StringBuffer formatTo(double number, StringBuffer toAppendTo) {
                toAppendTo.append(formatValue(number, unit, null) + TextFormat.wrapUnit(unit.symbol, spaced, false, true));
                return toAppendTo;
            }

            @Override
            public final Number parse(String string, ParsePosition parsePosition) {
                return null;
            }
        };
    }
}
