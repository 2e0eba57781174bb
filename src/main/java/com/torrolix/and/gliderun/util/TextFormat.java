package com.torrolix.and.gliderun.util;

import com.torrolix.and.view.util.ViewUtils;

/**
 * A number with its unit. Styled texts are HTML: the unit goes into small tags.
 */
public final class TextFormat {

    private TextFormat() {
    }

    /**
     * The unit to append to a number: after a space when space is set (a non-breaking one when
     * nonBreaking is set), in small tags when styled.
     */
    public static String wrapUnit(String unit, boolean space, boolean styled, boolean nonBreaking) {
        String separator = space ? (nonBreaking ? "\u00a0" : " ") : "";
        return separator + (styled ? "<small>" + unit + "</small>" : unit);
    }

    /**
     * Plain number with at most maxDigits and at least minDigits fraction digits, then the unit.
     */
    public static String formatNumber(double value, int maxDigits, int minDigits, String unit) {
        return ViewUtils.formatNumberWithDigits(value, maxDigits, minDigits) + unit;
    }

    public static String formatWithUnit(double value, int maxDigits, int minDigits, String unit) {
        return ViewUtils.formatNumberWithDigits(value, maxDigits, minDigits) + wrapUnit(unit, true, true, true);
    }

    /**
     * Whole number followed directly by a symbol such as "%" (styled): 55.4 gives 55%.
     */
    public static String formatWithUnitSymbol(double value, String symbol) {
        return ViewUtils.formatNumberWithDigits(value, 0, 0) + wrapUnit(symbol, false, true, true);
    }
}
