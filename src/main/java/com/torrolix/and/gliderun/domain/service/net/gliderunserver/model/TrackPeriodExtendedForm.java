package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;
import com.j256.ormlite.dao.CloseableIterator;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.a.a.c.a.a;

/**
 * Upload shape of a track period: its own fields plus every track point nested.
 */
public class TrackPeriodExtendedForm extends TrackPeriodForm implements Serializable {
    @Key("trackPoints") public List<TrackPointForm> trackPoints = new ArrayList<>();

    /**
     * Builds a new form from the stored segment, with its points in iteration order.
     */
    public static TrackPeriodExtendedForm fromTrackPeriod(TrackSegment tp){
        TrackPeriodExtendedForm result = new TrackPeriodExtendedForm();

        result.id = tp.gliderunSyncId;
        result.dateStart = a.b(tp.dateStart);
        result.dateEnd = a.b(tp.dateEnd);
        result.sleepOverrideStart = a.b(tp.sleepOverrideStart);
        result.sleepOverrideEnd = a.b(tp.sleepOverrideEnd);
        result.businessVersion = tp.businessVersion;

        // Same cursor handling as for sessions: closed in finally even if converting a point
        // throws.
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
