package com.torrolix.and.gliderun.domain.service.alert;

import android.location.Location;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Replays a recorded track so a live session can be compared against it. It never raises a
 * notification itself: all channels are off and evaluate always returns false.
 */
public final class AlertTrack extends AlertBase
{
    private TreeMap<Long, Double> speedByTime = new TreeMap<Long, Double>();

    private TreeMap<Long, Location> locationByTime = new TreeMap<Long, Location>();

    public int trackId;

    public AlertTrack(TrackActivity activity, TrackActivity trackActivity)
    {
        super(false, false, false, false);

        this.trackId = trackActivity.id;

        // The replay uses metrics built from the given activity and keys every entry by moving
        // time.
        SessionMetrics sessionMetrics = new SessionMetrics(activity);
        double lastDistance = 0d;
        for (TrackSegment trackPeriod : trackActivity.trackPeriods)
        {
            // Location is reset at the start of each segment before its points are added.
            sessionMetrics.resetLocation();
            for (TrackPoint trackPoint : trackPeriod.trackPoints)
            {
                sessionMetrics.addSample(trackPoint);

                double distance = sessionMetrics.totalDistance();
                // Only points where cumulative distance changed are stored. A later point with the
                // same moving time replaces the earlier one.
                if (distance != lastDistance)
                {
                    speedByTime.put(sessionMetrics.movingTime, distance);

                    lastDistance = distance;
                }
                if (trackPoint.isLocationSet())
                {
                    Location location = new Location("dummy");
                    location.setLatitude(trackPoint.latitude);
                    location.setLongitude(trackPoint.longitude);

                    locationByTime.put(sessionMetrics.movingTime, location);
                }
            }
        }
    }

    @Override
    public final boolean evaluate(SessionMetrics activityMetrics, boolean relaxFrequencyControl)
    {
        long timeMs = activityMetrics.movingTime;

        // Takes the latest recorded entry at or before the current moving time. Before the first
        // entry, nothing is written.
        Map.Entry<Long, Double> floorEntry = speedByTime.floorEntry(timeMs);
        if (floorEntry != null)
        {
            // peakSpeed receives the recorded distance at this time minus the session's distance.
            // Positive means the recording was further along.
            activityMetrics.peakSpeed = floorEntry.getValue() - activityMetrics.totalDistance();
        }
        Map.Entry<Long, Location> floorLocationEntry = locationByTime.floorEntry(timeMs);
        if (floorLocationEntry != null)
        {
            activityMetrics.previousLocation = floorLocationEntry.getValue();
        }

        return false;
    }
}
