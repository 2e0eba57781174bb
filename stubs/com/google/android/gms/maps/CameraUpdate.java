/*
 * Stand-in for Google Play services (maps), a renderer that needs the Google Play services app.
 * The map fragment shows a plain view and hands over a GoogleMap that keeps the markers,
 * polylines, map type and camera it is given, and draws none of them. Written from the callers in
 * this project.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Where to move the camera: a target (with a zoom, or none to keep it) or bounds to fit. */
public final class CameraUpdate {

	final LatLng target;

	final Float zoom;

	final LatLngBounds bounds;

	CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
