/*
 * Converts one stored track segment into its upload form, with ISO 8601 UTC dates and the
 * segment's points nested as TrackPointForm entries. The points are read from the segment's
 * ORMLite foreign collection through a closeable iterator that is closed in a finally block. Each
 * point goes through TrackPointForm.fromTrackPoint in iteration order.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;
import com.j256.ormlite.dao.CloseableIterator;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.util.ISO8601Utils;

public class TrackPeriodExtendedForm extends TrackPeriodForm implements Serializable {
    @Key("trackPoints") public List<TrackPointForm> trackPoints = new ArrayList<>();

    public static TrackPeriodExtendedForm fromTrackPeriod(TrackSegment tp){
        TrackPeriodExtendedForm result = new TrackPeriodExtendedForm();

        result.id = tp.gliderunSyncId;
        result.dateStart = ISO8601Utils.format(tp.dateStart, true);
        result.dateEnd = ISO8601Utils.format(tp.dateEnd, true);
        // The sleep override bounds are optional; a null value stays null instead of being
        // formatted.
        result.sleepOverrideStart = tp.sleepOverrideStart != null ? ISO8601Utils.format(tp.sleepOverrideStart, true) : null;
        result.sleepOverrideEnd = tp.sleepOverrideEnd != null ? ISO8601Utils.format(tp.sleepOverrideEnd, true) : null;
        result.businessVersion = tp.businessVersion;

        CloseableIterator<TrackPoint> trackPointsIter = tp.trackPoints.closeableIterator();
        try {
            while (trackPointsIter.hasNext()) {
                TrackPoint sesion = trackPointsIter.next();
                result.trackPoints.add(TrackPointForm.fromTrackPoint(sesion));
            }
        } finally {
            trackPointsIter.closeQuietly();
        }

        return result;
    }
}
