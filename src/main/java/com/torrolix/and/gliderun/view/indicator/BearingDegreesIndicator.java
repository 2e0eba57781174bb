/*
 * Displays the first value passed to onCoordinates as a bearing in degrees, followed by a degree
 * sign and corrected for the display's rotation; n and s are not used.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.view.util.ViewUtils;

public final class BearingDegreesIndicator extends NumericIndicator {
	@Override
	public final View onCreateView(LayoutInflater layoutInflater, Bundle bundle, Context context) {
		// This only delegates, so the view is the one NumericIndicator inflates and sets up.
		return super.onCreateView(layoutInflater, bundle, context);
	}

	@Override
	public final void onCoordinates(double value, double n, double s) {
		// The value arrives in radians and is turned to degrees, then adjusted for the current
		// display rotation.
		double azimuth = OrientationSensor.rotateAzimuth(OrientationSensor.radiansToDegrees(value),
				ViewUtils.readRotation(rootView.getContext()));

		// The formatted string is parsed as HTML before it is set, so any markup from TextFormat
		// is rendered rather than shown as text.
		valueView.setText(Html.fromHtml(TextFormat.formatWithUnit(azimuth, 0, 0, "\u00ba")));
	}
}
