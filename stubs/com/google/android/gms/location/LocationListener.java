/*
 * Stand-in for Google Play services (location). The fused location API hands on the updates of
 * Android's LocationManager GPS provider; activity recognition reports no activity. Written from
 * the callers in this project.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
