/*
 * Formats and parses integer rates with the bpm or rpm symbol appended through
 * TextFormat.wrapUnit.
 */
package com.torrolix.and.gliderun.util;

public enum RateUnit {
    bpm("bpm"), rpm("rpm");

    /**
     * Package-private, so MapLayerConfig in the same package can read it.
     */
    String symbol;

    RateUnit(String symbol) {
        this.symbol = symbol;
    }

    public static String formatIfNotDefault(int value, Integer defaultValue) {
        // With a null default the value is always shown, which formatWithUnit relies on. Otherwise
        // a value equal to the default gives an empty string.
        return (defaultValue == null) || (value != defaultValue) ? String.valueOf(value) : "";
    }

    public static String formatWithUnit(int value, RateUnit unit) {
        return formatIfNotDefault(value, null) + TextFormat.wrapUnit(unit.symbol, true, true, true);
    }

    public static RateUnit defaultUnit() {
        return bpm;
    }

    public static int parseIntOrZero(String source) {
        int ret;

        try {
            ret = Integer.valueOf(source);
        } catch (NumberFormatException e) {
            ret = 0;
        }
        return ret;
    }
}
