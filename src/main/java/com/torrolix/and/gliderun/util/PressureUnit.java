package com.torrolix.and.gliderun.util;

import com.torrolix.and.view.util.ViewUtils;

/**
 * Blood pressure, stored in mmHg.
 */
public enum PressureUnit implements Labeled {
    mmHg("mmHg", 1d);

    public final String symbol;
    private final double factor;

    PressureUnit(String symbol, double factor) {
        this.symbol = symbol;
        this.factor = factor;
    }

    public static PressureUnit getDefault() {
        return mmHg;
    }

    /**
     * The number alone in unit, or "" when the value equals blankValue (for edit fields).
     */
    public static String formatConverted(double value, PressureUnit unit, double blankValue) {
        return value == blankValue ? "" : ViewUtils.formatNumberWithDigits(value * unit.factor, 0, 0);
    }

    /**
     * The number in the default unit with its symbol (styled), or "" when it equals blankValue.
     */
    public static String formatWithSymbol(double value, double blankValue) {
        PressureUnit unit = getDefault();
        return value == blankValue ? "" : formatConverted(value, unit, blankValue) + TextFormat.wrapUnit(unit.symbol, true, true, true);
    }

    /**
     * Empty or unreadable text gives blankValue.
     */
    public static double parseConverted(String text, PressureUnit unit, double blankValue) {
        double value = ViewUtils.parseNumberOr(text, blankValue);
        return value == blankValue ? blankValue : value / unit.factor;
    }

    @Override
    public final String getLabel() {
        return symbol;
    }
}
