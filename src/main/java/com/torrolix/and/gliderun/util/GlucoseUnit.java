/*
 * Formats and parses blood glucose values in mg/dL, the single unit. Its factor of 1 leaves stored
 * values unchanged on the way in and on the way out.
 */
package com.torrolix.and.gliderun.util;

import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

public enum GlucoseUnit implements Labeled {
    mgdL("mg/dL");

    private String label;

    private double factor;

    GlucoseUnit(String label) {
        this.label = label;
        factor = 1d;
    }

    public static String formatWithUnit(double value, Double defaultValue) {
        GlucoseUnit unit = defaultUnit();
        return formatValue(value, unit, defaultValue) + TextFormat.wrapUnit(unit.label, true, true, true);
    }

    public static String formatValue(double internalValue, GlucoseUnit unit, Double defaultValue) {
        String ret = "";

        // A value equal to defaultValue gives an empty string. formatWithUnit still appends the
        // unit label after that empty text.
        if ((defaultValue == null) || !(internalValue == defaultValue)) {
            ret = ViewUtils.formatNumber(internalValue * unit.factor);
        }
        return ret;
    }

    public static GlucoseUnit defaultUnit() {
        return AppSettings.isMetricUnits() ? mgdL : mgdL;
    }

    /**
     * Divides by the factor, the inverse of formatValue, so text that is parsed and then formatted
     * again keeps its value.
     */
    public static double parseValue(String value, GlucoseUnit unit, Double defaultValue) {
        return ViewUtils.parseNumberOr(value, defaultValue) / unit.factor;
    }

    @Override
    public final String getLabel() {
        return label;
    }
}
