/*
 * Shows the active and total GPS satellite counts from each satellite update as plain text.
 */
package com.torrolix.and.gliderun.view.indicator;

public final class SatelliteGpsIndicator extends GpsIndicatorBase {
    @Override
    public final void onSatellitesUpdated(final int activeSatellitesCount, final int gpsSatellitesCount) {
        // Shown as "active/total", for example "4/9".
        valueView.setText(activeSatellitesCount + "/" + gpsSatellitesCount);
    }
}
