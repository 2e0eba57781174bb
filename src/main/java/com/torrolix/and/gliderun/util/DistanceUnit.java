/*
 * Converts distances held in meters into the unit chosen for display and formats them, picking
 * metric or imperial units from AppSettings. Each constant stores how many of its units make one
 * meter and how many digits to show. toUnit and fromUnit use that factor, and formatOrDefault
 * turns a meter value into digit-limited text. The format methods then append the unit symbol
 * through TextFormat.wrapUnit, and formatter wraps the same formatting in a NumberFormat.
 */
package com.torrolix.and.gliderun.util;

import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public enum DistanceUnit implements Labeled {
	/**
	 * The factor is units per meter, so 1500 m becomes 1.5 km or 4921.26 ft. yard uses 1 / 0.9144,
	 * about 1.0936 yards per meter.
	 */
	m("m", 1d, 2),
	Km("km", 0.001d, 1),
	feet("ft", 3.2808399d, 2),
	yard("yd", 1d / 0.9144d, 1),
	mile("mile", 0.000621371192d, 1),
	cm("cm", 100d, 1),
	inch("inch", 39.3700787d, 2);
	public final double factor;

	public String symbol;

	public int digits;

	DistanceUnit(String symbol, double factor, int digits) {
		this.symbol = symbol;
		this.factor = factor;
		this.digits = digits;
	}

	public static double toUnit(double value, DistanceUnit unit) {
		return value * unit.factor;
	}

	/**
	 * Divides by the factor to turn a value in the unit back into meters: 2 km gives 2 * (1 /
	 * 0.001) = 2000 m.
	 */
	public static double fromUnit(double value, DistanceUnit unit) {
		return value * (1d / unit.factor);
	}

	public static String formatDistance(double meters, boolean space) {
		return formatWith(meters, true, space, defaultShortUnit(), null, null);
	}

	public static String formatDistanceAuto(double meters, boolean space, boolean styled) {
		// At 1000 m or more the long unit (km or mile) is used; below that it is m or feet, so 999
		// m stays in meters.
		DistanceUnit shortUnit = meters >= 1e3 ? defaultUnit() : defaultShortUnit();
		return formatWith(meters, space, styled, shortUnit, null, null);
	}

	public static String formatWith(double value, boolean autoRoundValue, boolean space, DistanceUnit unit, Double ignoreValue, String ignoreLabel) {
		return formatOrDefault(value, unit, ignoreValue, ignoreLabel) + TextFormat.wrapUnit(unit.symbol, autoRoundValue, space, true);
	}

	public static String formatValue(double value, DistanceUnit unit) {
		return formatOrDefault(value, unit, null, null);
	}

	public static String formatOrBlank(double value, DistanceUnit unit, Double defaultValue) {
		return formatOrDefault(value, unit, defaultValue, null);
	}

	/**
	 * When ignoreValue is given and equals value exactly, ignoreLabel is returned, or an empty
	 * string if that label is null. Otherwise the meter value is converted and shown with the
	 * unit's digit count.
	 */
	private static String formatOrDefault(double value, DistanceUnit unit, Double ignoreValue, String ignoreLabel) {
		String ret;

		if ((ignoreValue != null) && (value == ignoreValue)) {
			ret = (ignoreLabel == null) ? "" : ignoreLabel;
		} else {
			ret = ViewUtils.formatNumberWithDigits(toUnit(value, unit), unit.digits, 0);
		}
		return ret;
	}

	/**
	 * Shows a meter value in centimeters or inches; in metric mode 0.5 m becomes 50 cm.
	 */
	public static String formatAuto(double value) {
		String ret;
		DistanceUnit smallUnit = defaultSmallUnit();
		ret = formatOrDefault(value, smallUnit, null, null) + TextFormat.wrapUnit(smallUnit.symbol, true, true, true);
		return ret;
	}

	public static DistanceUnit defaultUnit() {
		return AppSettings.isMetricUnits() ? Km : mile;
	}

	public static DistanceUnit defaultLengthUnit() {
		return AppSettings.isMetricUnits() ? m : feet;
	}

	public static DistanceUnit defaultSmallUnit() {
		return AppSettings.isMetricUnits() ? cm : inch;
	}

	public static DistanceUnit defaultShortUnit() {
		return AppSettings.isMetricUnits() ? m : feet;
	}

	/**
	 * The number from ViewUtils.parseNumberOr, with defaultValue passed along, is taken as being
	 * in the given unit and divided back to meters.
	 */
	public static double parseValue(String value, DistanceUnit unit, Double defaultValue) {
		return fromUnit(ViewUtils.parseNumberOr(value, defaultValue), unit);
	}

	@Override
	public final String getLabel() {
		return symbol;
	}

	/**
	 * Each call returns a new NumberFormat bound to one unit. Long values are widened to double
	 * and follow the same path as doubles.
	 */
	public static NumberFormat formatter(final DistanceUnit unit) {
		return new NumberFormat() {
			@Override
			public final StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
				result.append(formatWith(number, true, false, unit, null, null));
				return result;
			}

			@Override
			public final StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
				result.append(formatWith(number, true, false, unit, null, null));
				return result;
			}

			@Override
			public final Number parse(String string, ParsePosition position) {
				return null;
			}
		};
	}

	/**
	 * Returns cm for m and inch for feet. Every other unit gives null, so callers must handle a
	 * null result.
	 */
	public static DistanceUnit smallerUnit(DistanceUnit unit) {
		DistanceUnit ret = null;
		switch (unit) {
		case m:
			ret = cm;
			break;
		case feet:
			ret = inch;
			break;
		}
		return ret;
	}
}
