package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.view.util.ViewUtils;

/**
 * Power, stored in watts, and its estimate for riding a bicycle.
 */
public enum PowerUnit implements Labeled {
    watt("W");

    public final String symbol;

    PowerUnit(String symbol) {
        this.symbol = symbol;
    }

    public static PowerUnit getDefault() {
        return watt;
    }

    public static String formatWatts(double watts) {
        return ViewUtils.formatNumberWithDigits(watts, 0, 0) + TextFormat.wrapUnit(watt.symbol, true, true, true);
    }

    /**
     * The number alone, or "" when it equals blankValue (for edit fields).
     */
    public static String formatConverted(double watts, PowerUnit unit, double blankValue) {
        return watts == blankValue ? "" : ViewUtils.formatNumberWithDigits(watts, 0, 0);
    }

    /**
     * Empty text gives 0.
     */
    public static double parseConverted(String text, PowerUnit unit) {
        return ViewUtils.parseNumberOr(text, 0d);
    }

    /**
     * Power to ride at speed (m/s) up slope (rise over run) with weight kg of rider and bicycle:
     * rolling resistance (0.005), gravity on the slope and air drag (CdA 0.5 m², air 1.226
     * kg/m³). A negative result (downhill) is 0.
     */
    public static double calculateCyclingPower(double weight, double speed, double slope) {
        double force = 9.81 * weight * (0.005 + slope) + 0.5 * 1.226 * 0.5 * speed * speed;
        return Math.max(0d, force * speed);
    }

    /**
     * Estimated power without a power sensor: the cycling estimate for bicycle sessions, 0 for
     * the others.
     */
    public static double calculateCalories(double speed, double grade, double weight, SessionType sessionType) {
        return sessionType != null && sessionType.onBicycle ? calculateCyclingPower(weight, speed, grade) : 0d;
    }

    @Override
    public final String getLabel() {
        return symbol;
    }
}
