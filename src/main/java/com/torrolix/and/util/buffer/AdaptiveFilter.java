/*
 * Smooths a stream by moving toward each sample by a fraction that grows with the relative size of
 * the change. The first sample after reset passes through unchanged.
 */
package com.torrolix.and.util.buffer;

public final class AdaptiveFilter implements Filter {

    private Double smoothed;

    private double alpha = .66F;

    public AdaptiveFilter() {
        reset();
    }

    public final double filter(double value) {
        double v;

        if (smoothed == null) {
            smoothed = v = value;
            return v;
        } else {
            double di = value - smoothed;
            double max = Math.max(value, smoothed);
            // Smoothing factor grows with the relative size of the change
            double d = max > 0 ? alpha * Math.abs(di / max) : 0;
            // Example: output 10 and sample 20 give di 10, max 20 and d about 0.33, so the output
            // becomes about 13.3.
            smoothed = smoothed + d * di;
            return smoothed;
        }
    }

    public final void reset() {
        smoothed = null;
    }
}
