package com.torrolix.and.gliderun.util;

import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

/**
 * Body temperature, stored in degrees Celsius. A value in a unit is celsius times factor plus
 * offset.
 */
public enum TemperatureUnit implements Labeled {
    celsius("°C", 1d, 0d),
    fahrenheit("°F", 1.8d, 32d);

    public final String symbol;
    private final double factor;
    private final double offset;

    TemperatureUnit(String symbol, double factor, double offset) {
        this.symbol = symbol;
        this.factor = factor;
        this.offset = offset;
    }

    public static TemperatureUnit getDefault() {
        return AppSettings.isMetricUnits() ? celsius : fahrenheit;
    }

    /**
     * The number alone in unit, or "" when the value equals blankValue (for edit fields): 37 °C
     * gives "98.6" in fahrenheit.
     */
    public static String formatConverted(double celsiusValue, TemperatureUnit unit, double blankValue) {
        return celsiusValue == blankValue ? "" : ViewUtils.formatNumberWithDigits(celsiusValue * unit.factor + unit.offset, 1, 0);
    }

    /**
     * The number in the default unit with its symbol (styled), or "" when it equals blankValue.
     */
    public static String formatWithSymbol(double celsiusValue, double blankValue) {
        TemperatureUnit unit = getDefault();
        return celsiusValue == blankValue ? "" : formatConverted(celsiusValue, unit, blankValue) + TextFormat.wrapUnit(unit.symbol, true, true, true);
    }

    /**
     * Reads a value in unit and returns Celsius; empty or unreadable text gives blankValue.
     */
    public static double parseConverted(String text, TemperatureUnit unit, double blankValue) {
        double value = ViewUtils.parseNumberOr(text, blankValue);
        return value == blankValue ? blankValue : (value - unit.offset) / unit.factor;
    }

    @Override
    public final String getLabel() {
        return symbol;
    }
}
