package com.torrolix.and.util.buffer;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Ring buffer of winSize slots. Only non-null slots take part in each result.
 */
public final class MovingMedian implements Filter {

    public final Double window[];
    private int index = 0;

    public MovingMedian(int winSize) {
        window = new Double[winSize];
    }

    public final double filter(double value) {
        add(value);
        return median();
    }

    public final MovingMedian add(double value) {
        if (index == window.length) {
            index = 0;
        }
        window[index] = value;
        index++;
        return this;
    }

    /**
     * A fresh DescriptiveStatistics is filled from the current samples on every call, so the cost grows with window
     * size.
     */
    public final double median() {
        DescriptiveStatistics pes = new DescriptiveStatistics();
        int n = 0;
        for (int i = 0; i < window.length; i++) {
            Double sample = window[i];
            if (sample != null) {
                pes.addValue(sample);
                n++;
            }
        }
        // With no samples this returns 0D, which cannot be told apart from a real 0 result.
        return n > 0 ? pes.getPercentile(50D) : 0D;
    }

    /**
     * Returns a new DescriptiveStatistics holding only the current non-null samples. Later adds do not affect it.
     */
    public final DescriptiveStatistics toStatistics() {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        for (int i = 0; i < window.length; i++) {
            Double sample = window[i];
            if (sample != null) {
                stats.addValue(sample);
            }
        }
        return stats;
    }

    public final void reset() {
        for (int i = 0; i < window.length; i++) {
            window[i] = null;
        }
    }
}
