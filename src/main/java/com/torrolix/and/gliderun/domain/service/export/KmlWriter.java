/*
 * Writes a track as a KML document to the inherited writer. startDocument opens the kml and
 * Document elements and registers the styles. startLap writes a start marker and opens the "tour"
 * Placemark, which stays open while startTrack, writeTrackPoint and endTrack emit one LineString
 * of coordinates; endLap then closes it and adds an end marker. startFolder and endFolder bracket
 * a Folder named Waypoints, writeWaypoint emits a waypoint as a PhotoOverlay or a plain Placemark,
 * and endDocument closes the root. Every method writes nothing while writer is null.
 */
package com.torrolix.and.gliderun.domain.service.export;

import android.content.Context;
import android.net.Uri;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackLocation;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackWayPoint;
import com.torrolix.and.util.StringUtils;

import java.io.File;

import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.cdata;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.cdataElement;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.element;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.elementNumber;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.formatDate;

public class KmlWriter extends KmlStyleWriter {
    private static final String TAG = "i";

    private final Context context;

    public KmlWriter(Context context) {
        this.context = context;
    }

    @Override
    public final void endDocument() {
        // Closes the two elements opened by startDocument, so it has to be the last call.
        if (writer != null) {
            writer.println("</Document>");
            writer.println("</kml>");
        }
    }

    @Override
    public final void startDocument(TrackActivity track) {
        if (writer != null) {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
            writer.println("<Document>");

            writer.println(element("open", "1"));
            writer.println(element("visibility", "1"));
            // The track name goes in CDATA, so characters such as < or & in it need no escaping.
            writer.println(cdataElement("name", track.name));

            // Placemarks later refer to these ids through styleUrl with a leading #: track for the
            // tour line, start and end for the lap markers, waypoint for waypoints.
            writeLineStyle("track", "http://earth.google.com/images/kml-icons/track-directional/track-0.png");
            writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
            writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
            writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
            writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
        }
    }

    @Override
    public final void endLap(TrackActivity track, TrackPoint locationFixed, CharSequence label) {
        if (writer != null) {
            // This closes the tour Placemark opened by startLap, so endTrack must already have
            // closed the MultiGeometry inside it. The end marker follows as a sibling, with label
            // as its description and an empty category, so it gets no ExtendedData.
            writer.println("</Placemark>");
            writePlacemark(locationFixed, track.name, label, "", "end");
        }
    }


    @Override
    public final void startLap(TrackActivity track, TrackPoint locationFixed) {
        if (writer != null) {
            // The start marker is written before the tour Placemark opens, so it is a sibling of
            // the line, not a child. Its description and category are empty.
            writePlacemark(locationFixed, track.name, "", "", "start");

            // Left open here: startTrack adds the geometry and endLap writes the closing tag.
            writer.println("<Placemark id=\"tour\">");

            writer.println(cdataElement("name", track.name));
            writer.println(cdataElement("description", track.description));
            writer.println(element("styleUrl", "#track"));
            writer.println(element("visibility", "1"));

            SessionType sessionType = track.sessionType;
            // A null session type just omits ExtendedData. Otherwise the enum constant name is
            // stored under Data name type.
            if (sessionType != null) {
                writer.println("<ExtendedData>");
                writer.println("<Data name=\"type\">" + cdataElement("value", sessionType.name()) + "</Data>");
                writer.println("</ExtendedData>");
            }
        }
    }

    @Override
    public final void writeTrackPoint(final TrackPoint lastLocation) {
        // Points without a location are skipped entirely, so they leave no gap or placeholder in
        // the line.
        if (writer != null && lastLocation.isLocationSet() ) {
            StringBuffer buffer = new StringBuffer();

            // KML wants longitude before latitude. Each point goes on its own line inside
            // coordinates, and the newline from println already separates the tuples.
            buffer.append(lastLocation.getLongitude() + "," + lastLocation.getLatitude());

            // Altitude is optional. A point with it gives longitude,latitude,altitude and one
            // without gives longitude,latitude.
            if (lastLocation.isAltitudeSet()) {
                buffer.append(",");
                buffer.append(lastLocation.getAltitude());
                buffer.append(" ");
            }

            writer.println(buffer.toString());
        }
    }

    @Override
    public final void endTrack() {
        if (writer != null) {
            // Closes the elements in the reverse of startTrack. It must run before endLap, which
            // closes the enclosing Placemark.
            writer.println("</coordinates>");
            writer.println("</LineString>");
            writer.println("</MultiGeometry>");
        }
    }

    @Override
    public final void startTrack() {
        if (writer != null) {
            writer.println("<MultiGeometry>");
            writer.println("<LineString>");
            writer.println(element("extrude", "1"));
            writer.println(element("tesselate", "1"));
            writer.println("<coordinates>");
        }
    }

    @Override
    public final void writeWaypoint(TrackWayPoint trackWayPoint) {
        if (writer != null) {
            String pictureUrl = trackWayPoint.getPictureUrl();
            // A non-empty picture URL selects the PhotoOverlay form. Otherwise the waypoint
            // becomes an ordinary Placemark with the waypoint style and its category.
            if (StringUtils.isNotEmpty(pictureUrl)) {
                if (trackWayPoint != null) {

                    writer.println("<PhotoOverlay>");
                    writer.println(cdataElement("name", trackWayPoint.getName()));
                    writer.println(cdataElement("description", trackWayPoint.getDescription()));

                    // Camera puts the photo viewpoint at the waypoint. Heading and tilt are added
                    // only when the waypoint has them.
                    writer.print("<Camera>");
                    writer.println(elementNumber("longitude", trackWayPoint.getLongitude()));
                    writer.println(elementNumber("latitude", trackWayPoint.getLatitude()));

                    if (trackWayPoint.isAltitudeSet()) {
                        writer.println(elementNumber("altitude", trackWayPoint.getAltitude()));
                    }

                    if (trackWayPoint.hasBearing()) {
                        writer.println(elementNumber("heading", trackWayPoint.getBearing()));
                    }

                    if (trackWayPoint.hasTilt()) {
                        writer.println(elementNumber("tilt", trackWayPoint.getTilt()));
                    }

                    writer.println("</Camera>");

                    writer.println("<TimeStamp><when>" + formatDate(trackWayPoint.getDate()) + "</when></TimeStamp>");

                    final String style = "waypoint";
                    writer.println("<styleUrl>#" + style + "</styleUrl>");
                    String category = trackWayPoint.getCategory();
                    if (!StringUtils.isNullOrEmpty(category)) {
                        writer.println("<ExtendedData>");
                        writer.println("<Data name=\"type\">" + "<value>" + cdata(category) + "</value>" + "</Data>");
                        writer.println("</ExtendedData>");
                    }

                    // Only the last path segment of the picture URL is kept. A URL ending in
                    // /DCIM/p1.jpg gives the href images/p1.jpg, since the separator is / on
                    // Android, and the path is relative, not the original URL.
                    Uri uri = Uri.parse(pictureUrl);
                    writer.println("<Icon><href>images"+File.separatorChar+uri.getLastPathSegment()+"</href></Icon>");

                    // A fixed view volume, 120 degrees wide (-60 to 60) and 90 degrees high (-45
                    // to 45), with the near plane at 10.
                    writer.print("<ViewVolume>");
                    writer.print("<near>10</near>");
                    writer.print("<leftFov>-60</leftFov>");
                    writer.print("<rightFov>60</rightFov>");
                    writer.print("<bottomFov>-45</bottomFov>");
                    writer.print("<topFov>45</topFov>");
                    writer.println("</ViewVolume>");

                    // Point places the overlay, in the same longitude,latitude[,altitude] form
                    // that writePlacemark uses.
                    writer.println("<Point>");
                    StringBuffer buffer = new StringBuffer();

                    buffer.append(trackWayPoint.getLongitude() + "," + trackWayPoint.getLatitude());
                    if (trackWayPoint.isAltitudeSet()) {
                        buffer.append("," + trackWayPoint.getAltitude());
                    }
                    writer.println("<coordinates>" + buffer.toString() + "</coordinates>");
                    writer.println("</Point>");
                    writer.println("</PhotoOverlay>");
                }
            } else {
                writePlacemark(trackWayPoint, trackWayPoint.getName(), trackWayPoint.getDescription(), trackWayPoint.getCategory(), "waypoint");
            }
        }
    }

    @Override
    public final void endFolder() {
        if (writer != null) {
            writer.println("</Folder>");
        }
    }
    @Override
    public final void startFolder() {
        if (writer != null) {
            // The folder name is in CDATA. The Folder element stays open until endFolder.
            writer.println("<Folder><name>" + cdata("Waypoints") + "</name>");
            writer.println("<open>1</open>");

        }
    }

    /**
     * Shared by the start, end and plain waypoint markers. Each optional part has its own check:
     * the timestamp needs a date, ExtendedData needs a non-empty category and Point needs a set
     * location. A null location yields a Placemark with only name, description and style. style
     * should match an id registered in startDocument.
     */
    private void writePlacemark(TrackLocation trackWayPoint, String name, CharSequence description, String category, String style) {
        writer.println("<Placemark>");

        writer.println(cdataElement("name", name));
        writer.println(cdataElement("description", description));

        if (trackWayPoint != null && trackWayPoint.getDate() != null) {
            writer.println("<TimeStamp><when>" + formatDate(trackWayPoint.getDate()) + "</when></TimeStamp>");
        }

        writer.println("<styleUrl>#" + style + "</styleUrl>");
        if (!StringUtils.isNullOrEmpty(category)) {
            writer.println("<ExtendedData>");
            writer.println("<Data name=\"type\">" + "<value>" + cdata(category) + "</value>" + "</Data>");
            writer.println("</ExtendedData>");
        }

        if (trackWayPoint != null && trackWayPoint.isLocationSet()) {
            writer.println("<Point>");
            StringBuffer buffer = new StringBuffer();

            buffer.append(trackWayPoint.getLongitude() + "," + trackWayPoint.getLatitude());
            if (trackWayPoint.isAltitudeSet()) {
                buffer.append("," + trackWayPoint.getAltitude());
            }
            writer.println("<coordinates>" + buffer.toString() + "</coordinates>");
            writer.println("</Point>");
        }
        writer.println("</Placemark>");
    }

}
