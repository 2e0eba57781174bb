/*
 * Stand-in for Google Play services (maps), a renderer that needs the Google Play services app.
 * The map fragment shows a plain view and hands over a GoogleMap that keeps the markers,
 * polylines, map type and camera it is given, and draws none of them. Written from the callers in
 * this project.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
