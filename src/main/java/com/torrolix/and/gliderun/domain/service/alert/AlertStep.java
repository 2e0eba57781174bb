package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;

/**
 * Fires each time the metric crosses into a different whole multiple of stepSize, whether it rises
 * or falls.
 */
public abstract class AlertStep extends AlertBase
{
    private final static String TAG = "b";

    private double stepSize;

    private int lastStep;

    public AlertStep(double stepSize, boolean sound, boolean popup, boolean speech, boolean led)
    {
        super(sound, popup, speech, led);

        this.stepSize = stepSize;
    }

    @Override
    public boolean evaluate(SessionMetrics activityMetrics, boolean relaxFrequencyControl)
    {
        double value = getMetric(activityMetrics);

        // Truncation sets the step, so stepSize 1000 and value 2500 give step 2. lastStep starts
        // at 0, so the first fire comes when one full step is reached.
        int steps = (int) (value / stepSize);

        boolean trigger = steps != lastStep;

        if (trigger)
        {
            message = formatMessage(value);
            lastStep = steps;
        }

        return trigger && !relaxFrequencyControl;
    }


    public abstract double getMetric(SessionMetrics activityMetrics);

    public abstract String formatMessage(double value);
}
