/*
 * Writes a track as a Training Center Database (TCX) document: one Activity holding one Lap, whose
 * Track lists one Trackpoint per point with time, position and optional altitude, heart rate,
 * cadence and power. startLap opens Activities, Activity and Lap and saves the track's session
 * type, which writeTrackPoint reads to choose how cadence is written, so startLap must run before
 * any track point. endLap closes the Lap and adds Notes and a Creator block. endDocument adds an
 * Author block and closes the root. Waypoint and folder calls write nothing, and no method writes
 * while writer is null.
 */
package com.torrolix.and.gliderun.domain.service.export;

import android.content.Context;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackWayPoint;
import com.torrolix.and.util.AppUtils;

import java.util.Locale;

import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.cdata;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.element;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.elementDate;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.elementNumber;
import static com.torrolix.and.gliderun.domain.service.export.XmlFormat.formatDate;

public final class TcxWriter extends WriterBase {
    private final Context context;

    /**
     * Set by startLap for writeTrackPoint and null until then.
     */
    private SessionType sessionType;

    public TcxWriter(Context context) {
        this.context = context;
    }

    @Override
    public final void startDocument(TrackActivity track) {
        if (writer != null) {
            // Opens only the root element with its namespaces and schema location; Activities
            // follows in startLap.
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"");
            writer.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
            writer.println("xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">");
        }
    }

    @Override
    public final void endDocument() {
        if (writer != null) {
            // Author goes after Activities, just before the root closes. Its xsi prefix is the one
            // declared on the root.
            writer.println("<Author xsi:type=\"Application_t\">");
            writer.println("<Name>gliderun</Name>");
            writer.println("<Build>");
            writeVersion();
            writer.println("</Build>");
            // The language code of the device's default locale, for example en.
            writer.println("<LangID>" + Locale.getDefault().getLanguage() + "</LangID>");
            writer.println("<PartNumber>000-00000-00</PartNumber>");
            writer.println("</Author>");

            writer.println("</TrainingCenterDatabase>");
        }
    }

    @Override
    public final void startLap(TrackActivity track, TrackPoint locationFixed) {

        // Assigned even when writer is null. track.sessionType must not be null, because it is
        // read on the next lines and in every writeTrackPoint.
        sessionType = track.sessionType;

        if (writer != null) {
            writer.println("<Activities>");
            // Sport comes from the session flags. onFoot gives Running, otherwise onBicycle gives
            // Biking, and anything else gives Other; onFoot wins when both are set.
            String onFoot = sessionType.onFoot ? "Running" : sessionType.onBicycle ? "Biking" : "Other";
            writer.println("<Activity Sport=\"" + onFoot + "\">");

            String startTime = formatDate(track.dateStart);
            // The id is the start time, since the schema types it as a date-time.
            writer.println("<Id>" + startTime + "</Id>");

            // The Lap reuses the start time. It stays open through startTrack and endTrack until
            // endLap.
            writer.println("<Lap StartTime=\"" + startTime + "\">");
            // statTimeTotal is divided by 1000 to give seconds, which elementNumber prints as a
            // double: 90000 becomes 90.0.
            writer.println(elementNumber("TotalTimeSeconds", track.statTimeTotal / 1000L));
            writer.println(elementNumber("DistanceMeters", track.statDistance));
            writer.println(elementNumber("Calories", track.statCalories));
            writer.println(element("Intensity", "Active"));
            writer.println(element("TriggerMethod", "Manual"));


        }
    }

    @Override
    public final void endLap(TrackActivity track, TrackPoint locationFixed,CharSequence label) {
        if (writer != null) {
            // Closes the Lap from startLap. Notes and Creator follow it inside the Activity, with
            // the description in CDATA.
            writer.println("</Lap>");
            writer.println("<Notes>" + cdata(track.description) + "</Notes>");

            writer.println("<Creator xsi:type=\"Device_t\">");
            writer.println(element("Name", "gliderun"));
            // Fixed zero ids, which elementNumber prints as 0.0.
            writer.println(elementNumber("UnitId", 0));
            writer.println(elementNumber("ProductID", 0));
            // The same version block as the Author's Build, taken from the app version name.
            writeVersion();
            writer.println("</Creator>");
            writer.println("</Activity>");
            writer.println("</Activities>");
        }
    }

    @Override
    public final void startTrack() {
        if (writer != null) {
            writer.println("<Track>");
        }    }

    @Override
    public final void endTrack() {
        if (writer != null) {
            writer.println("</Track>");
        }
     }

    @Override
    public final void writeTrackPoint(final TrackPoint trackPoint) {
        if (writer != null) {
            writer.println("<Trackpoint>");

            writer.println(elementDate("Time", trackPoint.getDate()));
            writer.println("<Position>");
            writer.println(elementNumber("LatitudeDegrees", trackPoint.getLatitude()));
            writer.println(elementNumber("LongitudeDegrees", trackPoint.getLongitude()));
            writer.println("</Position>");

            if (trackPoint.isAltitudeSet()) {
                writer.println(elementNumber("AltitudeMeters", trackPoint.getAltitude()));
            }
            if (trackPoint.isHeartRateSet()) {
                // Heart rate is nested as HeartRateBpm containing Value.
                writer.println(element("HeartRateBpm", elementNumber("Value", trackPoint.heartRate)));
            }

            // Bicycle sessions use the plain Cadence element and write no power. Other sessions
            // put cadence as RunCadence and power as Watts in a TPX extension, written only if at
            // least one of them is set.
            if (sessionType.onBicycle) {
                if (trackPoint.isCrankCadenceSet()) {
                    // Cadence is capped at 254, so 300 becomes 254.0 while 90 stays 90.0.
                    writer.println(elementNumber("Cadence", Math.min(254d, trackPoint.crankCadence)));
                }

            } else {
                boolean power = trackPoint.isPowerSet();
                boolean cadence = trackPoint.isCrankCadenceSet();
                if (power || cadence) {
                    writer.println("<Extensions>");
                    writer.println("<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
                    if (cadence) {
                        writer.println(elementNumber("RunCadence", Math.min(254d, trackPoint.crankCadence)));
                    }
                    if (power) {
                        writer.println(elementNumber("Watts", trackPoint.power));
                    }
                    writer.println("</TPX>");
                    writer.println("</Extensions>");
                }
            }
            writer.println("</Trackpoint>");
        }
    }

    @Override
    public final void writeWaypoint(TrackWayPoint trackWayPoint) {
    }

    @Override
    public final void startFolder() {
    }

    @Override
    public final void endFolder() {
    }

    /**
     * Splits the version name on dots and maps the first three parts to VersionMajor, VersionMinor
     * and BuildMajor, with missing parts as 0 and BuildMinor always 0. So 2.7.13 gives 2, 7, 13, 0
     * and 2.7 gives 2, 7, 0, 0, all printed as doubles such as 2.0. Each present part must be a
     * plain integer, or Integer.valueOf throws NumberFormatException.
     */
    private void writeVersion() {
        String[] versions = AppUtils.getVersionName(context).split("\\.");
        writer.println("<Version>");
        writer.println(elementNumber("VersionMajor", versions.length > 0 ? Integer.valueOf(versions[0]) : 0));
        writer.println(elementNumber("VersionMinor", versions.length > 1 ? Integer.valueOf(versions[1]) : 0));
        writer.println(elementNumber("BuildMajor", versions.length > 2 ? Integer.valueOf(versions[2]) : 0));
        writer.println(elementNumber("BuildMinor", 0));
        writer.println("</Version>");
    }
}
