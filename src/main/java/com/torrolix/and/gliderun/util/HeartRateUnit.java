/*
 * Formats and parses heart rates in the single bpm unit, appending its label through
 * TextFormat.wrapUnit.
 */
package com.torrolix.and.gliderun.util;

import java.util.Locale;

public enum HeartRateUnit implements Labeled {

    bpm("bpm");

    public final String label;

    HeartRateUnit(String label) {
        this.label = label;
    }

    public static String formatValue(int heartRate, Integer defaultValue) {
        String ret = "";

        // Unboxes defaultValue so the comparison is by value. Locale.US keeps the digits ASCII
        // whatever the device locale is.
        if ((defaultValue == null) || (defaultValue != heartRate)) {
            ret = String.format(Locale.US, "%d", heartRate);
        }
        return ret;
    }

    public static String formatWithUnit(int heartRate, boolean space, boolean styled, Integer defaultValue) {
        HeartRateUnit unit = HeartRateUnit.bpm;

        return HeartRateUnit.formatValue(heartRate, defaultValue) + TextFormat.wrapUnit(unit.label, space, styled, true);
    }

    /**
     * Integer.valueOf throws NumberFormatException for null, empty, non-numeric or out-of-range
     * text such as 3000000000, and each of these becomes 0.
     */
    public static int parseIntOrZero(String source) {
        int ret;

        try {
            ret = Integer.valueOf(source);
        } catch (NumberFormatException e) {
            ret = 0;
        }
        return ret;
    }

    @Override
    public final String getLabel() {
        return label;
    }
}
