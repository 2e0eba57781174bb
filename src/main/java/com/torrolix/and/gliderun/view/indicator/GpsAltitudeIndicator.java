/*
 * Shows the altitude of each location fix as a distance with its unit, or dashes when the fix has
 * no altitude.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.location.Location;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.DistanceUnit;

public final class GpsAltitudeIndicator extends LocationIndicatorBase {

	@Override
	public final void onLocation(Location location) {

		// A null location leaves the previous text in place.
		if (location != null) {
			if (location.hasAltitude()) {
				// getAltitude is read only after hasAltitude, because without an altitude Location
				// returns 0.0, which would look like a real height.
				valueView.setText(Html.fromHtml(DistanceUnit.formatDistance(location.getAltitude(), true)));
			} else {
				valueView.setText(R.string.general_dashes);
			}
		}
	}
}
