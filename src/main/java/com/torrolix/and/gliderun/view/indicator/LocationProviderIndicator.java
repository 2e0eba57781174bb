/*
 * Shows the name of the provider that produced each non-null location. A null location leaves the
 * previous text unchanged.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.location.Location;

public final class LocationProviderIndicator extends LocationIndicatorBase {

    @Override
    public final void onLocation(Location location) {
        if (location != null) {
            valueView.setText(location.getProvider());
        }
    }
}
