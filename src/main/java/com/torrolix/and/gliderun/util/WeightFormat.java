package com.torrolix.and.gliderun.util;

import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Weight units. Weights are stored in kg; a value in a unit is the kg value times its factor.
 */
public enum WeightFormat implements Labeled {
    Kg("kg", 1d),
    Pound("lb", 2.20462262d),
    Jin("jin", 2d);

    public final String symbol;
    private final double factor;

    WeightFormat(String symbol, double factor) {
        this.symbol = symbol;
        this.factor = factor;
    }

    /**
     * From kg to unit: 10 kg gives 22.05 in Pound.
     */
    public static double toUnit(double kg, WeightFormat unit) {
        return kg * unit.factor;
    }

    /**
     * From unit to kg, the inverse of toUnit: 150 Jin gives 75 kg.
     */
    public static double convert(double value, WeightFormat unit) {
        return value / unit.factor;
    }

    /**
     * Kg with metric units, else Pound.
     */
    public static WeightFormat getPreferred() {
        return AppSettings.isMetricUnits() ? Kg : Pound;
    }

    public static WeightFormat getDefault() {
        return getPreferred();
    }

    public static WeightFormat defaultFormat() {
        return getPreferred();
    }

    public static WeightFormat getInstance() {
        return getPreferred();
    }

    /**
     * The number alone in unit, or "" when kg equals blankValue (for edit fields).
     */
    public static String formatWeight(double kg, WeightFormat unit, double blankValue) {
        return kg == blankValue ? "" : ViewUtils.formatNumberWithDigits(toUnit(kg, unit), 1, 0);
    }

    public static String formatOrBlank(double kg, WeightFormat unit, double blankValue) {
        return formatWeight(kg, unit, blankValue);
    }

    /**
     * The number in the preferred unit with its symbol, or "" when kg equals blankValue.
     */
    public static String formatWeight(double kg, boolean space, boolean styled, Double blankValue) {
        if (blankValue != null && kg == blankValue) {
            return "";
        }
        WeightFormat unit = getPreferred();
        return ViewUtils.formatNumberWithDigits(toUnit(kg, unit), 1, 0) + TextFormat.wrapUnit(unit.symbol, space, styled, true);
    }

    public static String format(double kg, boolean space, boolean styled, double blankValue) {
        return formatWeight(kg, space, styled, blankValue);
    }

    public static String formatWithUnit(double kg, boolean space, boolean styled, double blankValue) {
        return formatWeight(kg, space, styled, blankValue);
    }

    /**
     * Reads a number in unit and returns kg; empty text gives defaultValue (in unit).
     */
    public static double parseWeight(String text, WeightFormat unit, double defaultValue) {
        return convert(ViewUtils.parseNumberOr(text, defaultValue), unit);
    }

    public static double parseValue(String text, WeightFormat unit, double defaultValue) {
        return parseWeight(text, unit, defaultValue);
    }

    /**
     * Chart labels of kg values in unit, with the symbol after a space if space is set.
     */
    public static NumberFormat numberFormat(final WeightFormat unit, final boolean space) {
        return new NumberFormat() {
            @Override
            public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(ViewUtils.formatNumberWithDigits(toUnit(number, unit), 1, 0)).append(space ? " " : "").append(unit.symbol);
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

    /**
     * Chart labels of kg values as plain numbers in the preferred unit.
     */
    public static NumberFormat getNumberFormat() {
        final WeightFormat unit = getPreferred();
        return new NumberFormat() {
            @Override
            public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(ViewUtils.formatNumberWithDigits(toUnit(number, unit), 1, 0));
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

    /**
     * format's labels, followed by the preferred unit's symbol when withSymbol is set.
     */
    public static NumberFormat getAxisFormat(final NumberFormat format, final boolean withSymbol) {
        final String suffix = withSymbol ? " " + getPreferred().symbol : "";
        return new NumberFormat() {
            @Override
            public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(format.format(number)).append(suffix);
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
