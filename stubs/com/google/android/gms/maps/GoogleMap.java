/*
 * Stand-in for Google Play services (maps), a renderer that needs the Google Play services app.
 * The map fragment shows a plain view and hands over a GoogleMap that keeps the markers,
 * polylines, map type and camera it is given, and draws none of them. Written from the callers in
 * this project.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final List<Marker> markers = new ArrayList<Marker>();

	private final List<Polyline> polylines = new ArrayList<Polyline>();

	private final UiSettings uiSettings = new UiSettings();

	private int mapType = MAP_TYPE_NORMAL;

	private LatLng cameraTarget;

	private float cameraZoom;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	/** Bounds put the camera on their centre; a target without a zoom keeps the zoom. */
	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.bounds != null ? update.bounds.getCenter() : update.target;
		if (update.zoom != null) {
			cameraZoom = update.zoom;
		}
	}
}
