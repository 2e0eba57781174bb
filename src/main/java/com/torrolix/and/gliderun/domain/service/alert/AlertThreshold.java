package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;

/**
 * Fires once when the metric stays outside [min, max) for five samples in a row. A reading inside
 * the range restarts the count.
 */
public abstract class AlertThreshold extends AlertBase
{
    private final static String TAG = "a";

    private int count;

    private final int threshold = 5;
    private double minValue;

    private double maxValue;

    public AlertThreshold(double minValue, double maxValue, boolean sound, boolean popup, boolean speech, boolean led)
    {
        super(sound, popup, speech, led);

        // A limit below 0.01 means that side is unbounded: min becomes -1 and max becomes
        // Double.MAX_VALUE.
        if (minValue < 0.01d)
        {
            this.minValue = -1d;
        }
        else
        {
            this.minValue = minValue;
        }

        if (maxValue < 0.01d)
        {
            this.maxValue = Double.MAX_VALUE;
        }
        else
        {
            this.maxValue = maxValue;
        }
        // Keep the range ordered when the limits are given the wrong way round
        double lowerValue = Math.min(this.minValue, this.maxValue);
        this.maxValue = Math.max(this.minValue, this.maxValue);
        this.minValue = lowerValue;
    }

    @Override
    public final boolean evaluate(SessionMetrics activityMetrics, boolean relaxFrequencyControl)
    {
        Double metricValue = getMetric(activityMetrics);

        // Null data leaves the count untouched, so gaps neither extend nor break a streak.
        if (metricValue == null)
        {
            return false; // No data -> no alert
        }

        if (metricValue < minValue)
        {
            count = Math.min(count, 0) - 1;
        }
        else if (metricValue >= maxValue)
        {
            count = Math.max(count, 0) + 1;
        }
        else
        {
            count = 0;
        }

        // Only the exact fifth sample matches, so a longer excursion does not fire again. With min
        // 120 and max 160, five readings of 160 or more fire once.
        if (count == -threshold)
        {
            message = getUnderTargetMessage();

            // Under relaxed control the streak and message still advance, but nothing is reported.
            return !relaxFrequencyControl;
        }
        else if (count == threshold)
        {
            message = getOverTargetMessage();

            return !relaxFrequencyControl;
        }
        return false;

    }

    public abstract Double getMetric(SessionMetrics activityMetrics);

    public abstract String getUnderTargetMessage();

    public abstract String getOverTargetMessage();
}
