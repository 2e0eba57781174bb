/*
 * Shows the device heading as a compass point. onCoordinates receives an azimuth in radians,
 * converts it to degrees, corrects it for the current display rotation and writes the resulting
 * compass point into the value view inherited from NumericIndicator.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.view.util.ViewUtils;

public final class BearingIndicator extends NumericIndicator {
	private static final CharSequence unknownValue = "???";

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, Bundle bundle, Context context) {
		return super.onCreateView(layoutInflater, bundle, context);
	}

	@Override
	public final void onCoordinates(double value, double n, double s) {
		// Double.MIN_VALUE marks an unknown azimuth, which is shown as ??? instead of a compass
		// point.
		if (value == Double.MIN_VALUE) {
			valueView.setText(unknownValue);

		} else {
			double azimuth = OrientationSensor.rotateAzimuth(OrientationSensor.radiansToDegrees(value),
					ViewUtils.readRotation(rootView.getContext()));

			valueView.setText(OrientationSensor.toCompassPoint(azimuth));
		}

	}

}
