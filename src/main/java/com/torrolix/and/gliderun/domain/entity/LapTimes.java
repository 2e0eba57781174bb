/*
 * Splits a stream of distance and time increments into laps of fixed length and reports the
 * quickest, slowest and median lap times. processTime fills the last sample in lapsStats until it
 * reaches lapDistance, then opens a new one, sharing each increment's time among the laps it
 * crosses in proportion to distance. The queries only count samples whose distance equals
 * lapDistance, so the open lap at the end is left out.
 */
package com.torrolix.and.gliderun.domain.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public final class LapTimes {
    public final double lapDistance;
    public List<DistanceTimeSample> lapsStats = new ArrayList<>();
    long timeMillisAccumulator = 0;
    private boolean includeMovingOnly;

    public LapTimes(double lap) {
        lapDistance = lap;
    }


    /**
     * Returns null when no lap is complete; on ties the earlier lap is kept because the comparison
     * is strict.
     */
    public final DistanceTimeSample getQuickest() {
        DistanceTimeSample min = null;
        for (DistanceTimeSample t : lapsStats) {
            if (t.distance == lapDistance) {
                if (min == null) {
                    min = t;
                } else if (t.millis < min.millis) {
                    min = t;
                }
            }
        }
        return min;
    }

    public final DistanceTimeSample getSlowest() {
        DistanceTimeSample max = null;
        for (DistanceTimeSample t : lapsStats) {
            if (t.distance == lapDistance) {
                if (max == null) {
                    max = t;
                } else if (t.millis > max.millis) {
                    max = t;
                }
            }
        }
        return max;
    }

    /**
     * Returns 0 when the list is empty; if only a partial lap exists, Commons Math gives NaN for
     * the empty set and the long cast turns it into 0.
     */
    public final long getTimeMedianMillis() {
        if (lapsStats.isEmpty()) {
            return 0;
        }
        DescriptiveStatistics statistics = new DescriptiveStatistics();
        for (DistanceTimeSample t : lapsStats) {
            if (t.distance == lapDistance) {
                statistics.addValue(t.millis);
            }
        }
        return (long) statistics.getPercentile(50);
    }

    public final void processTime(double distance, long timeMillis, boolean isMoving) {
        if (includeMovingOnly) {
            if (!isMoving) {
                timeMillis = 0;
            }
        }

        // Seeds the first open lap so the last element can always be read.
        if (lapsStats.isEmpty()) {
            lapsStats.add(new DistanceTimeSample());
        }
        DistanceTimeSample curTimeDistance = lapsStats.get(lapsStats.size() - 1);

        if (distance > 0) {
            double curDistLeft = distance;
            while (curDistLeft > 0) {
                //1.6km window=1 .6 leaves .4
                double min = Math.min(lapDistance - curTimeDistance.distance, curDistLeft);
                curTimeDistance.millis += (timeMillis * (min / distance));
                curTimeDistance.distance += min;
                curDistLeft -= min;
                // Closing a lap always appends an empty sample, so the last element stays the open
                // lap.
                if (curTimeDistance.distance >= lapDistance) {
                    curTimeDistance = new DistanceTimeSample();
                    lapsStats.add(curTimeDistance);
                }
            }
        } else {
            // A zero or negative distance adds its time to the open lap without moving it forward.
            curTimeDistance.millis += timeMillis;
        }
    }
}
