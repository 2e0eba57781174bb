/*
 * Writes a track as GPX 1.1 text to the inherited PrintWriter, one element per line. The caller
 * drives the nesting: startDocument opens gpx and writes metadata, each startLap and endLap pair
 * wraps a trk, each startTrack and endTrack pair wraps a trkseg, and endDocument closes gpx.
 * Folder calls produce nothing. withExtensions adds the TrackPointExtension namespace and
 * per-point heart rate and cadence.
 */
package com.torrolix.and.gliderun.domain.service.export;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackWayPoint;

import java.text.NumberFormat;
import java.util.Locale;

public class GpxWriter extends WriterBase {

    /**
     * startDocument reads this to declare the gpxtpx prefix and writeTrackPoint reads it to use
     * that prefix, so both follow the same constructor choice.
     */
    private final boolean withExtensions;
    /**
     * Locale.US keeps a dot as the decimal mark whatever the device locale, and grouping is off so
     * 1234.5 is not written as 1,234.5.
     */
    private static final NumberFormat altitudeFormat = NumberFormat.getInstance(Locale.US);
    private static final NumberFormat coordFormat = NumberFormat.getInstance(Locale.US);

    static {
        // Altitude keeps one decimal, so 123.46 prints as 123.5.
        altitudeFormat.setMaximumFractionDigits(1);
        altitudeFormat.setGroupingUsed(false);

        // Coordinates keep six decimals, so 12.3456789 prints as 12.345679, and at most three
        // integer digits, which is enough for longitudes up to 180.
        coordFormat.setMaximumFractionDigits(6);
        coordFormat.setMaximumIntegerDigits(3);
        coordFormat.setGroupingUsed(false);
    }

    public GpxWriter(boolean withExtensions) {
        super();
        this.withExtensions = withExtensions;
    }

    /**
     * The plain writer leaves the extension block out.
     */
    public GpxWriter() {
        this(false);
    }

    @Override
    public final void endDocument() {
        if (writer != null) {
            // Closes the root opened by startDocument, so any trk and trkseg must already have
            // been closed by the caller.
            writer.println("</gpx>");
        }
    }

    @Override
    public final void startFolder() {
    }

    @Override
    public final void endFolder() {
    }

    @Override
    public final void startDocument(TrackActivity session) {
        if (writer != null) {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<gpx version=\"1.1\" creator=\"gliderun\" ");
            writer.println("xmlns=\"http://www.topografix.com/GPX/1/1\" ");
            writer.println("xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\" ");
            if (withExtensions) {
                writer.println("xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" ");
            }

            writer.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            writer.println("xsi:schemaLocation=\"");
            writer.println("http://www.topografix.com/GPX/1/1 ");
            writer.println("http://www.topografix.com/GPX/1/1/gpx.xsd ");
            writer.println("http://www.topografix.com/GPX/Private/TopoGrafix/0/1 ");
            writer.println("http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd ");
            if (withExtensions) {
                writer.println("http://www.garmin.com/xmlschemas/TrackPointExtension/v1 ");
            }
            writer.println("\">");

            writer.println("<metadata>");
            writer.println(XmlFormat.cdataElement("name", session.name));
            writer.println(XmlFormat.cdataElement("desc", session.description));
            writer.println("</metadata>");

        }
    }

    @Override
    public final void endLap(TrackActivity p0, TrackPoint arg1, CharSequence arg2) {
        if (writer != null) {
            writer.println("</trk>");
        }
    }

    @Override
    public final void startLap(TrackActivity p0, TrackPoint arg1) {
        if (writer != null) {
            writer.println("<trk>");
            // Each lap becomes a trk with the session's name and description rather than per-lap
            // values; because these equal the metadata ones, GpxTrackParser keeps a single copy on
            // import.
            writer.println(XmlFormat.cdataElement("name", p0.name));
            writer.println(XmlFormat.cdataElement("desc", p0.description));

            // The type is written only when set, and GpxTrackParser ignores type elements.
            if (p0.sessionType != null) {
                writer.println(XmlFormat.cdataElement("type", String.valueOf(p0.sessionType)));
            }
        }
    }

    @Override
    public final void writeTrackPoint(TrackPoint tp) {
        if (writer != null) {
            // Points without a location are skipped entirely, so their time and sensor values are
            // lost as well.
            if (!tp.isLocationSet()) {
                return;
            }
            writer.println("<trkpt" + " lat=\"" + coordFormat.format(tp.getLatitude()) + "\" lon=\"" + coordFormat.format(tp.getLongitude()) +
                    "\">");
            if (tp.isAltitudeSet()) {
                writer.println(XmlFormat.element("ele", altitudeFormat.format(tp.getAltitude())));
            }
            if (tp.getDate() != null) {
                writer.println(XmlFormat.element("time", XmlFormat.formatDate(tp.getDate())));
            }
            // The block opens for heart rate, crank cadence or pedometer cadence.
            if (withExtensions && (tp.isHeartRateSet() || tp.isCrankCadenceSet() || tp.isPedometerCadenceSet())) {
                writer.println("<extensions>");
                writer.println("<gpxtpx:TrackPointExtension>");
                if (tp.isHeartRateSet()) {
                    writer.println(XmlFormat.element("gpxtpx:hr", String.valueOf(tp.heartRate)));
                }

                // Crank cadence takes precedence over pedometer cadence, and both are truncated to
                // int, so 87.9 is written as 87.
                if (tp.isCrankCadenceSet()) {
                    writer.println(XmlFormat.element("gpxtpx:cad", String.valueOf((int) tp.crankCadence)));
                } else if (tp.isPedometerCadenceSet()) {
                    writer.println(XmlFormat.element("gpxtpx:cad", String.valueOf((int) tp.pedometerCadence)));
                }

                writer.println("</gpxtpx:TrackPointExtension>");
                writer.println("</extensions>");
            }

            writer.println("</trkpt>");
        }
    }

    @Override
    public final void endTrack() {
        // No null check here, so this must run between open and flush.
        writer.println("</trkseg>");
    }

    @Override
    public final void startTrack() {
        // Same precondition as endTrack: open must have run and flush must not have run yet.
        writer.println("<trkseg>");
    }

    @Override
    public final void writeWaypoint(TrackWayPoint waypoint) {
        if (writer != null && waypoint.isLocationSet()) {
            writer.println("<wpt lat=\"" + coordFormat.format(waypoint.getLatitude()) + "\" lon=\"" + coordFormat.format(waypoint.getLongitude()) +
                    "\">");
            if (waypoint.isAltitudeSet()) {
                writer.println(XmlFormat.element("ele", altitudeFormat.format(waypoint.getAltitude())));
            }
            writer.println(XmlFormat.element("time", XmlFormat.formatDate(waypoint.getDate())));
            writer.println(XmlFormat.cdataElement("name", waypoint.getName()));
            // The waypoint's type is written as cmt and its category as type.
            writer.println(XmlFormat.cdataElement("cmt", waypoint.getType()));
            writer.println(XmlFormat.cdataElement("desc", waypoint.getDescription()));
            writer.println(XmlFormat.cdataElement("type", waypoint.getCategory()));

            writer.println("</wpt>");
        }
    }
}
