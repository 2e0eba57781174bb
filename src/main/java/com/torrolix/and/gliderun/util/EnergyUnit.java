/*
 * Formats, parses and estimates energy in kilocalories, the only unit. estimateCalories turns a
 * duration, speed, slope and body weight into kcal, choosing a formula by the parent session type.
 * The format methods render a value followed by the kcal symbol through TextFormat.wrapUnit.
 */
package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.view.util.ViewUtils;

public enum EnergyUnit implements Labeled {
    kcal("kcal");

    public String symbol;

    /**
     * With a factor of 1, toBase and parseValue leave values unchanged. digits of 0 asks
     * formatNumberWithDigits for no decimal digits.
     */
    private double factor;

    private int digits;

    EnergyUnit(String symbol) {
        this.symbol = symbol;
        factor = 1d;
        digits = 0;
    }

    public static String format(double value, boolean space, boolean styled, Double defaultValue) {
        return formatWith(value, kcal, space, styled, defaultValue);
    }

    /**
     * A value equal to defaultValue yields an empty string with no unit symbol. formatValue then
     * receives null, so it does not blank the value a second time.
     */
    public static String formatWith(double value, EnergyUnit unit, boolean space, boolean styled, Double defaultValue) {
        if ((defaultValue != null) && (value == defaultValue)) {
            return "";
        }
        return formatValue(value, unit, null) + TextFormat.wrapUnit(unit.symbol, space, styled, true);
    }

    public static String formatValue(double value, EnergyUnit unit, Double defaultValue) {
        if ((defaultValue != null) && (value == defaultValue)) {
            return "";
        }
        return ViewUtils.formatNumberWithDigits(toBase(value, unit), unit.digits, 0);
    }

    public static double toBase(double value, EnergyUnit unit) {
        return value * unit.factor;
    }

    public static double parseValue(String value, EnergyUnit unit, Double defaultValue) {
        return ViewUtils.parseNumberOr(value, defaultValue) * (1d / unit.factor);
    }

    /**
     * Duration is in milliseconds: 1,800,000 ms gives 30 minutes. The result is 0 when sportType
     * is null or weight is below 5, and a negative slope is treated as flat. Session types are
     * reduced to their parent type. Cycling, walking and running pick their formula directly,
     * while other picks by speed: above 5.27 is cycling, above 0.1 up to 1.75 is walking, and
     * above 1.75 below 5.27 is running. The rest, including exactly 5.27 and 0.1 or below, takes
     * the fallback.
     */
    public static double estimateCalories(long duration, double speed, double slope, double weight, SessionType sportType) {
        double ret = 0;

        if (sportType != null && !(weight < 5)) {
            slope = slope < 0 ? 0 : slope;
            weight = WeightFormat.toUnit(weight, WeightFormat.Kg);
            double minutes = (double) duration / (1e3 * 60);

            sportType = sportType.getParentType();

            if (sportType.equals(SessionType.cycling) || (sportType.equals(SessionType.other) && speed > 5.27)) {                                                                             //Bike based
                double power = PowerUnit.calculateCyclingPower(weight, speed, slope);
                // Takes the power from PowerUnit.calculateCyclingPower and divides it by weight
                // inside the bracket; the result grows linearly with minutes.
                ret = (power * 6.12 * 1.8 / weight + 7) * minutes * weight * 0.00234192037470726;
	            new StringBuilder(" c ").append(minutes).append(" w ").append(weight).append(" sp ").append(speed);
            } else if (sportType.equals(SessionType.walking) || (sportType.equals(SessionType.other) && speed <= 1.75 && speed > 0.1)) {                                            //walking based
                // speed in metres per minute
                double speedPerMinute = speed / 0.016666666666666666;
                // Example with speed 1.5, slope 0, 30 minutes and weight 70: speedPerMinute is 90,
                // so (9 + 0 + 3.5) * 30 * 70 * 0.005 = 131.25.
                ret = (0.1 * speedPerMinute + speedPerMinute * 1.8 * slope + 3.5) * minutes * weight * 0.001 * 5;
	            new StringBuilder("w ").append(minutes).append("w ").append(weight);
            } else if (sportType.equals(SessionType.running) || (sportType.equals(SessionType.other) && speed > 1.75 && speed < 5.27)) {                                             //RUN based
                // speed in metres per minute
                double speedPerMinute = speed / 0.016666666666666666;
                // Example with speed 3, slope 0, 30 minutes and weight 70: speedPerMinute is 180,
                // so (36 + 0 + 3.5) * 30 * 70 * 0.005 = 414.75.
                ret = (0.2 * speedPerMinute + speedPerMinute * 0.9 * slope + 3.5) * minutes * weight * 0.001 * 5;
	            new StringBuilder("r ").append(minutes).append("w ").append(weight);
            } else {                                                                                                                                                                    //Fallback
                // Depends only on time and weight: 30 minutes at weight 70 gives 30 * 3.5 * 70 *
                // 0.005 = 36.75.
                ret = minutes * 3.5 * weight * 0.001 * 5;
	            new StringBuilder("b ").append(minutes).append(" w ").append(weight).append(" sp").append(speed);
            }
        }
        return ret;
    }


    public static EnergyUnit defaultUnit() {
        return kcal;
    }

    @Override
    public final String getLabel() {
        return symbol;
    }
}
