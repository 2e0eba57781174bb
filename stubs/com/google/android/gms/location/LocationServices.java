/*
 * Stand-in for Google Play services (location). The fused location API hands on the updates of
 * Android's LocationManager GPS provider; activity recognition reports no activity. Written from
 * the callers in this project.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new GpsFusedLocationApi();

	private LocationServices() {
	}

	/** Hands on the GPS provider's fixes to each listener until it is removed. */
	private static final class GpsFusedLocationApi implements FusedLocationProviderApi {

		private final Map<LocationListener, android.location.LocationListener> forwarders =
				new HashMap<LocationListener, android.location.LocationListener>();

		private static LocationManager locationManager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		@Override
		@SuppressWarnings("MissingPermission")
		public Location getLastLocation(GoogleApiClient client) {
			// Only the GPS provider's last fix is read, unlike the real fused API, which can also
			// answer from other location sources.
			return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		@Override
		@SuppressWarnings("MissingPermission")
		public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			removeLocationUpdates(client, listener);
			android.location.LocationListener forwarder = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			forwarders.put(listener, forwarder);
			Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
			// The request's priority is ignored here, and the larger of its two intervals becomes
			// the minimum time between GPS fixes.
			locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
					Math.max(request.interval, request.fastestInterval), request.smallestDisplacement, forwarder, looper);
			return new PendingResult<Status>(Status.SUCCESS);
		}

		@Override
		public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forwarder = forwarders.remove(listener);
			if (forwarder != null) {
				locationManager(client).removeUpdates(forwarder);
			}
			return new PendingResult<Status>(Status.SUCCESS);
		}
	}
}
