/*
 * Pairs a map polyline's options with the list of points collected for it and the drawn polyline,
 * if any. addPoint only appends to the list and does not change the options or the drawn line.
 */
package com.torrolix.and.gliderun.view.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedList;

public final class PolylineHolder {

    public LinkedList<LatLng> points = new LinkedList<LatLng>();
    public PolylineOptions options;
    public Polyline polyline;

    public PolylineHolder(PolylineOptions options) {
        this.options = options;
    }

    public final void addPoint(LatLng latlng) {
        points.add(latlng);
    }
}
