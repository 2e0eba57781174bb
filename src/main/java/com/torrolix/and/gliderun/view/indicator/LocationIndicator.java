/*
 * Shows each location's latitude above its longitude in degrees-minutes-seconds form, shrunk by
 * three nested small tags and rendered as HTML. A null location leaves the previous text
 * unchanged.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.location.Location;
import android.text.Html;

import com.torrolix.and.gliderun.domain.service.LocationUpdateListener;

public final class LocationIndicator extends LocationIndicatorBase implements LocationUpdateListener {
    @Override
    public final void onLocation(Location location) {
        if (location != null) {
            String lng = Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
            String lat = Location.convert(location.getLatitude(), Location.FORMAT_SECONDS);
            valueView.setText(Html.fromHtml("<small><small><small>" + lat + "<br>" + lng + "</small></small></small>"));
        }
    }
}
