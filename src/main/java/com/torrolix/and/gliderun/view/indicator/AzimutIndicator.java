package com.torrolix.and.gliderun.view.indicator;

public final class AzimutIndicator extends NumericIndicator {

	/**
	 * Only the first value is displayed; n and s are ignored.
	 */
	@Override
	public final void onCoordinates(double value, double n, double s) {
		valueView.setText(formatRadians(value));
	}
}
