package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.util.buffer.LongHistory;
import com.torrolix.and.gliderun.util.DistanceUnit;

import java.util.Locale;

/**
 * Fires at each distance step. The message gives the step's distance, the time since the previous
 * step, and the average over recent lap durations.
 */
public final class AlertLapTime extends AlertStep {
    private LongHistory history = new LongHistory();

    private long lastTime = 0;

    public AlertLapTime(double stepSize, boolean sound, boolean popup, boolean speech, boolean led) {
        super(stepSize, sound, popup, speech, led);
    }

    @Override
    public final boolean evaluate(SessionMetrics activityMetrics, boolean relaxFrequencyControl) {

        // A relaxed call clears the lap history. At zero distance it also starts the lap clock, so
        // the first lap is timed from the session start.
        if (relaxFrequencyControl) {
            for (int i = 0; i < history.values.length; i++) {
                history.values[i] = null;
            }
            if (activityMetrics.totalDistance() == 0d) {
                lastTime = System.currentTimeMillis();
            }
        }

        return super.evaluate(activityMetrics, relaxFrequencyControl);
    }

    @Override
    public final double getMetric(SessionMetrics activityMetrics) {
        return activityMetrics.totalDistance();
    }

    @Override
    public final String formatMessage(double value) {
        long t = System.currentTimeMillis();
        long d = 0;
        long avg = 0;

        // The first trigger with no start time records no lap and shows only the distance.
        if (lastTime > 0) {
            d = Math.max(0, t - lastTime);
            if (d > 0) {
                // Ring buffer of lap durations
                if (history.position == history.values.length) {
                    history.position = 0;
                }
                history.values[history.position] = d;
                history.position++;

                // Only non-null slots count, so the average covers the laps recorded since the
                // last clear.
                int count = 0;
                int total = 0;
                for (int i = 0; i < history.values.length; i++) {
                    Long lap = history.values[i];
                    if (lap != null) {
                        total = (int) (total + lap);
                        count++;
                    }
                }
                if (count > 0) {
                    avg = total / count;
                } else {
                    avg = 0;
                }
            }
        }
        // The clock restarts on every trigger, so each lap runs from one step crossing to the
        // next.
        lastTime = t;

        String m = DistanceUnit.formatDistance(value, false);

        if (d > 0) {
            // Milliseconds go to minutes and seconds. For example, 372500 ms gives 372 s, printed
            // as "6 12".
            d = d / 1000;
            int min = (int) (d / 60);
            int s = (int) (d % 60);
            m = m + " " + ApplicationHolder.application.getString(R.string.metric_lap_time) + " " + String.format(Locale.getDefault(), "%d %d", min, s);
        }

        if (avg > 0) {
            avg = avg / 1000;
            int min = (int) (avg / 60);
            int s = (int) (avg % 60);

            m = m + " " + ApplicationHolder.application.getString(R.string.metric_lap_time_average) + " " + String.format(Locale.getDefault(), "%d %d", min, s);
        }

        return m;
    }
}
