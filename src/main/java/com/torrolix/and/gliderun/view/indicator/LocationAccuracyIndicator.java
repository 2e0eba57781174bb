/*
 * Shows each reported location's accuracy as a formatted distance with its unit. A null location
 * leaves the previous text unchanged.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.location.Location;
import android.text.Html;

public final class LocationAccuracyIndicator extends LocationIndicatorBase {

    @Override
    public final void onLocation(Location location) {
        if (location != null) {
            valueView.setText(Html.fromHtml(com.torrolix.and.gliderun.util.DistanceUnit.formatDistance(location.getAccuracy(), true)));
        }
    }
}
