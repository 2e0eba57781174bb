/*
 * Stand-in for Google Play services (location). The fused location API hands on the updates of
 * Android's LocationManager GPS provider; activity recognition reports no activity. Written from
 * the callers in this project.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

	Location getLastLocation(GoogleApiClient client);

	PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

	PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
