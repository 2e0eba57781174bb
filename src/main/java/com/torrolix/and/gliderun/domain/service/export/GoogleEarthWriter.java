/*
 * Emits KML through the shared writer as a caller steps through a track. The tags nest correctly
 * when calls come in the order startDocument, then optionally startFolder, writeWaypoint and
 * endFolder, then startLap, one startTrack, writeTrackPoint and endTrack round per period, endLap
 * and endDocument. Every public method prints nothing while writer is null. The style ids defined
 * in startDocument are the ones later placemarks point to through styleUrl.
 */
package com.torrolix.and.gliderun.domain.service.export;

import android.content.Context;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackLocation;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackWayPoint;

import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.cdata;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.cdataElement;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.element;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.formatDate;

/**
 * Writes a track as KML 2.2 for the Google Earth app. Beyond plain KML it declares the gx
 * extension namespace that the line style uses, and writes each period as a gx:Track whose points
 * carry their time, so Earth can replay the session on its time slider. Points without a date or a
 * location are skipped, because a gx:Track needs one when for each coordinate.
 */
public class GoogleEarthWriter extends KmlStyleWriter {

    public GoogleEarthWriter(Context context) {
    }

    @Override
    public final void startDocument(TrackActivity track) {
        if (writer != null) {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
            writer.println("<Document>");
            // An open value of 1 shows the document expanded in the places list.
            writer.println(element("open", "1"));
            writer.println(cdataElement("name", track.name));
            // These define the ids track, start, end and waypoint, which writePlacemark and
            // startLap reference as #id.
            writeLineStyle("track", "http://earth.google.com/images/kml-icons/track-directional/track-0.png");
            writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
            writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
            writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
        }
    }

    @Override
    public final void endDocument() {
        if (writer != null) {
            writer.println("</Document>");
            writer.println("</kml>");
        }
    }

    @Override
    public final void startFolder() {
        if (writer != null) {
            writer.println("<Folder><name>" + cdata("Waypoints") + "</name>");
        }
    }

    @Override
    public final void endFolder() {
        if (writer != null) {
            writer.println("</Folder>");
        }
    }

    @Override
    public final void writeWaypoint(TrackWayPoint trackWayPoint) {
        if (writer != null) {
            writePlacemark(trackWayPoint, trackWayPoint.getName(), trackWayPoint.getDescription(), "waypoint");
        }
    }

    /**
     * Opens the Placemark that holds one gx:Track per period; endLap closes it.
     */
    @Override
    public final void startLap(TrackActivity track, TrackPoint locationFixed) {
        if (writer != null) {
            // A start pin goes out before the track Placemark opens, so it is a sibling and not a
            // child of it.
            writePlacemark(locationFixed, track.name, "", "start");
            writer.println("<Placemark>");
            writer.println(cdataElement("name", track.name));
            writer.println(cdataElement("description", track.description));
            writer.println(element("styleUrl", "#track"));
            // MultiGeometry lets one Placemark hold several gx:Track elements, one per period.
            writer.println("<MultiGeometry>");
        }
    }

    @Override
    public final void endLap(TrackActivity track, TrackPoint locationFixed, CharSequence label) {
        if (writer != null) {
            writer.println("</MultiGeometry>");
            writer.println("</Placemark>");
            // The end pin uses the caller's label as its description.
            writePlacemark(locationFixed, track.name, label, "end");
        }
    }

    @Override
    public final void startTrack() {
        if (writer != null) {
            writer.println("<gx:Track>");
            // With clampToGround, Earth draws the track on the terrain whatever altitude is given.
            writer.println(element("altitudeMode", "clampToGround"));
        }
    }

    @Override
    public final void endTrack() {
        if (writer != null) {
            writer.println("</gx:Track>");
        }
    }

    /**
     * gx:coord is longitude, latitude and altitude separated by spaces, next to the point's when.
     */
    @Override
    public final void writeTrackPoint(TrackPoint point) {
        // A skipped point writes neither a when nor a gx:coord, so the two lists stay the same
        // length.
        if (writer != null && point.isLocationSet() && point.getDate() != null) {
            writer.println(element("when", formatDate(point.getDate())));
            // When the altitude is unset, 0 is written in its place so the coord still has three
            // values.
            writer.println(element("gx:coord", point.getLongitude() + " " + point.getLatitude() + " " + (point.isAltitudeSet() ? point.getAltitude() : 0)));
        }
    }

    /**
     * This has no null check of its own, so every caller tests writer first. A null location gives
     * a placemark with only a name, description and style.
     */
    private void writePlacemark(TrackLocation location, String name, CharSequence description, String style) {
        writer.println("<Placemark>");
        writer.println(cdataElement("name", name));
        writer.println(cdataElement("description", description));
        writer.println(element("styleUrl", "#" + style));
        if (location != null && location.getDate() != null) {
            writer.println("<TimeStamp>" + element("when", formatDate(location.getDate())) + "</TimeStamp>");
        }
        if (location != null && location.isLocationSet()) {
            // A plain Point uses longitude,latitude separated by a comma and has no altitude,
            // unlike the space-separated gx:coord.
            writer.println("<Point>" + element("coordinates", location.getLongitude() + "," + location.getLatitude()) + "</Point>");
        }
        writer.println("</Placemark>");
    }
}
