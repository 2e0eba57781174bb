/*
 * Turns GPX track and route XML into stored segments and points for the session it was given. Each
 * trkseg or rte creates a segment when it opens and saves it when it closes. Each trkpt or rtept
 * builds a point from its lat and lon attributes, is filled by child elements as they close, and
 * is stored when it closes itself. Collected text runs from the last element end to the current
 * one, so leading whitespace is joined in and then removed by the trim in getText.
 */
package com.torrolix.and.gliderun.domain.service.export;

import android.location.Location;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;

import java.text.ParsePosition;
import java.util.Date;
import java.util.regex.Matcher;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GpxTrackParser extends GpxParserBase {

    private static final String TAG2 = GpxTrackParser.class.getSimpleName();
    protected TrackSegment trackPeriod;
    protected TrackPoint point;
    protected TrackPoint previousPoint;
    protected TrackPoint waypoint;


    public GpxTrackParser(TrackActivity session, SessionService sessionService) {
        super(session, sessionService);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // A point starts only when lat is present; without it point stays null, so that point's
        // children are ignored and nothing is stored for it.
        if (qName.equals("trkpt") || qName.equals("rtept")) {
            if (attributes.getValue("lat") != null) {
                point = new TrackPoint();
                // Points outside an open segment get a null trackPeriod, since trackPeriod is
                // cleared when each segment ends.
                point.trackPeriod = trackPeriod;
                point.latitude = Double.valueOf(attributes.getValue("lat"));
                point.longitude = Double.valueOf(attributes.getValue("lon"));
            }
        } else if (qName.equals("trkseg") || qName.equals("rte")) {
            trackPeriod = new TrackSegment();
            trackPeriod.session = session;
            // The segment is created as soon as it opens, so it already exists when the points
            // inside it are stored.
            DataAccess.getInstance().createTrackSegment(trackPeriod, false);
        } else if (qName.equals("wpt") || qName.equals("trk")) {
            // Nothing to do when a waypoint or track starts
        } else if (qName.equals("gpx")) {

            // The session is saved when the root opens, before any segment or point that refers
            // back to it is created.
            sessionService.saveSession(this.session, false);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("trkpt") || qName.equals("rtept")) {
            if (point != null) {
                // previousPoint is not reset between segments, so a new segment's first point
                // still gets a delta from the previous segment's last point; only the very first
                // point gets none.
                if (previousPoint != null) {
                    float[] distances = new float[1];
                    // distanceBetween writes the distance in meters into distances[0].
                    Location.distanceBetween(previousPoint.getLatitude(), previousPoint.getLongitude(), point.getLatitude(), point
                            .getLongitude(), distances);
                    point.locationDistanceDelta = distances[0];
                }
                DataAccess.getInstance().createTrackPoint(point);
                previousPoint = point;
                // Clearing point sends later name, ele or desc text to the waypoint or the session
                // instead of this point.
                point = null;
            }
        } else if (qName.equals("trkseg") || qName.equals("rte")) {
            if (trackPeriod != null) {
                // The segment is saved again on close, after its first timed point may have set
                // dateStart.
                DataAccess.getInstance().saveTrackSegment(trackPeriod, true);
                trackPeriod = null;
            }

        } else if (qName.equals("wpt") || qName.equals("trk")) {
            // Nothing to do when a waypoint or track ends
        } else if (qName.equals("gpx")) {
            sessionService.saveSession(this.session, false);
        } else if (qName.equals("name")) {
            final String value = super.getText();
            if (value != null) {
                if (point != null) {
                    point.name = value;
                } else if (waypoint != null) {
                    waypoint.name = value;
                } else if (session.name == null || session.name.equals(value)) {
                    session.name = value;
                } else {
                    session.name += " " + value;
                }
            }
        } else if (qName.equals("desc")) {
            final String value = super.getText();
            // Descriptions follow the same join rule but only outside a point or waypoint; a desc
            // inside a point is dropped.
            if (value != null && (point == null && waypoint == null)) {
                if (session.description == null || session.description.equals(value)) {
                    session.description = value;
                } else {
                    session.description += " " + value;
                }
            }
        } else if (qName.equals("time")) {
            final String value = super.getText();
            if (value != null) {
                // The fixed prefix is parsed in UTC and pp then marks the end of the seconds, so
                // the rest must be an optional fraction followed by Z, an offset such as +02:00,
                // or nothing, which is read as UTC.
                String text = value.trim();
                ParsePosition pp = new ParsePosition(0);
                Date date = dateFormat.parse(text, pp);

                // IllegalArgumentException is not a SAXException, so it passes through parse and
                // aborts the import.
                if (date == null) {
                    throw new IllegalArgumentException("Invalid XML dateTime value: " + text + " (at position " + pp.getErrorIndex() + ")");
                }
                long time = date.getTime();
                Matcher m = zonePattern.matcher(text.substring(pp.getIndex()));
                if (!m.matches()) {
                    throw new IllegalArgumentException("Invalid XML dateTime value: " + text);
                }

                String secFrac = m.group(1);
                if (secFrac != null) {
                    // For example .5 adds round(1000 × 0.5) = 500 ms to the whole seconds.
                    time += Math.round(1000d * Float.parseFloat(secFrac));
                }
                String sign = m.group(2);
                String hours = m.group(3);
                String minutes = m.group(4);
                if (sign != null && hours != null && minutes != null) {
                    boolean plusSign = sign.equals("+");
                    int hrs = Integer.parseInt(hours);
                    int mins = Integer.parseInt(minutes);
                    // The regex only limits each group to two digits, so the hour and minute
                    // ranges are checked here.
                    if (hrs > 14 || mins > 59) {
                        throw new IllegalArgumentException("Bad timezone: " + text);
                    }

                    // For +05:30 this is (30 + 300) × 60 × 1000 = 19,800,000 ms; a plus offset is
                    // subtracted, so 10:00:00+05:30 becomes 04:30:00 UTC.
                    long zoneOffset = (mins + (hrs * 60L)) * 60 * 1000;
                    if (plusSign) {
                        time -= zoneOffset;
                    } else {
                        time += zoneOffset;
                    }
                }

                // Times outside a point, such as in metadata, are still checked and can abort the
                // import, but are then discarded; the first dated point of a segment sets its
                // dateStart.
                if (point != null) {
                    point.date = new Date(time);
                    if (point.trackPeriod != null && point.trackPeriod.dateStart == null) {
                        point.trackPeriod.dateStart = point.date;
                    }
                }
            }
        } else if (qName.equals("ele")) {
            final String value = super.getText();
            if (value != null) {
                // A non-numeric ele throws NumberFormatException, which also escapes parse.
                double altitude = Double.parseDouble(value);
                if (point != null) {
                    point.altitude = altitude;
                } else if (waypoint != null) {
                    waypoint.altitude = altitude;
                }

            }

        } else if (qName.endsWith(":hr") || qName.equals("heartrate")) {
            final String text = super.getText();
            if (text != null) {
                // Matches any prefix ending in :hr, such as gpxtpx:hr from GpxWriter; the value
                // must be a plain integer, so 120.5 throws NumberFormatException.
                int value = Integer.parseInt(text);
                if (point != null) {
                    point.heartRate = value;
                }
            }
        } else if (qName.endsWith(":cad") || qName.equals("cadence")) {

            final String text = super.getText();
            if (text != null) {
                // GpxWriter writes pedometer cadence into gpxtpx:cad as well, so on import either
                // kind lands in crankCadence.
                double value = Double.parseDouble(text);
                if (point != null) {
                    point.crankCadence = value;
                }
            }
        } else if (qName.endsWith(":pow") || qName.equals("power")) {
            final String text = super.getText();
            if (text != null) {
                double value = Double.parseDouble(text);
                if (point != null) {
                    point.power = value;
                }
            }
        } else if (qName.equals("type")) {
            // Type elements are ignored
        } else if (qName.equals("cmt")) {
            // A cmt goes to the waypoint even when null, is dropped inside a point, and otherwise
            // joins the session description by the desc rule.
            final String value = super.getText();
            if (waypoint != null) {
                waypoint.comment = value;
            } else if (point == null && value != null) {
                if (session.description == null || session.description.equals(value)) {
                    session.description = value;
                } else {
                    session.description += " " + value;
                }
            }
        }

        // Clearing text at every end, whether handled or not, keeps one element's text from
        // leaking into the next one read.
        text = null;
    }
}
