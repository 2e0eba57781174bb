/*
 * Round-trips a session through DataAccess. It creates the session with a segment, two points
 * stored out of time order and a way point, then clears ORMLite's object caches so the reads come
 * from the database. It checks the loaded type, the open segment, the points and the first and
 * last points. Giving the segment an end date and saving it then leaves the session with no open
 * segment.
 */
package com.torrolix.and.gliderun.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.entity.TrackWayPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** ORMLite on Robolectric's SQLite: a session is stored with its segment, points and way points. */
@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {
    /**
     * Builds an unsaved point in the segment at the given time with a fixed longitude; only the
     * latitude tells the points apart in the assertions.
     */
    private static TrackPoint point(TrackSegment segment, long time, double latitude) {
        TrackPoint point = new TrackPoint();
        point.trackPeriod = segment;
        point.date = new Date(time);
        point.latitude = latitude;
        point.longitude = 8.5;
        return point;
    }

    @Test
    public void storesASessionWithItsSegmentAndPointsAndReadsThemBack() throws Exception {
        DataAccess dataAccess = DataAccess.getInstance();
        TrackActivity session = dataAccess.newTrackActivity(dataAccess.getOrCreatePersonalProfile());
        session.sessionType = SessionType.running_indoor;
        session.dateStart = new Date(1000000L);
        dataAccess.createTrackActivity(session);

        TrackSegment segment = new TrackSegment();
        segment.session = session;
        segment.dateStart = session.dateStart;
        dataAccess.createTrackSegment(segment, true);
        dataAccess.createTrackPoint(point(segment, 1060000L, 47.2));
        // Stored after the later point, so the first-point and last-point checks below cannot
        // simply follow insertion order.
        dataAccess.createTrackPoint(point(segment, 1000000L, 47.1));
        TrackWayPoint wayPoint = new TrackWayPoint();
        wayPoint.date = new Date(1030000L);
        wayPoint.name = "bridge";
        // No separate create call is made for the way point; the read-back below shows that adding
        // it to the collection stored it.
        session.trackWayPoints.add(wayPoint);

        // Clearing the three object caches makes the lookups below build their objects from the
        // database rather than hand back the instances created above.
        dataAccess.getActivityDao().clearObjectCache();
        dataAccess.getPeriodDao().clearObjectCache();
        dataAccess.getTrackPointDao().clearObjectCache();
        TrackActivity loaded = dataAccess.getTrackActivityById(session.id);
        assertEquals(SessionType.running_indoor, loaded.sessionType);
        // The segment has no end date yet, so it is the session's open one.
        assertEquals(segment.id, dataAccess.getOpenSegment(loaded).id);
        assertEquals(1, loaded.trackPeriods.size());
        List<TrackPoint> points = dataAccess.getTrackPointsBySegment(segment.id);
        assertEquals(2, points.size());
        // A delta of 0 means the stored doubles must come back exactly.
        assertEquals(47.2, dataAccess.getLastTrackPoint(loaded, false, false).latitude, 0);
        assertEquals(47.1, dataAccess.getFirstTrackPointOfActivity(loaded, false).latitude, 0);
        assertEquals("bridge", loaded.trackWayPoints.iterator().next().getName());

        segment.dateEnd = new Date(1060000L);
        dataAccess.saveTrackSegment(segment, true);
        // Once saved with an end date, the segment no longer counts as open.
        assertNull(dataAccess.getOpenSegment(loaded));
    }
}
