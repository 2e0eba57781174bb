package com.torrolix.and.gliderun.view.indicator;

import android.location.Location;
import android.text.Html;

import com.torrolix.and.gliderun.domain.service.LocationUpdateListener;
import com.torrolix.and.gliderun.util.SpeedUnit;

public final class GpsSpeedIndicator extends LocationIndicatorBase implements LocationUpdateListener {

    @Override
    public final void onLocation(final Location location) {
        // A fix without speed leaves the previous text unchanged instead of showing dashes.
        if (location != null && location.hasSpeed()) {
            valueView.setText(Html.fromHtml(SpeedUnit.formatSpeed(location.getSpeed())));
        }
    }
}
