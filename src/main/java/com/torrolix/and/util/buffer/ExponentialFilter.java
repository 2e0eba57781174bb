/*
 * Exponential moving average: the first sample after reset seeds the output, then each sample
 * moves it by alpha times the gap.
 */
package com.torrolix.and.util.buffer;

public final class ExponentialFilter implements Filter {

    private double alpha;
    public Double smoothed;


    public ExponentialFilter(double alpha) {
        this.alpha = alpha;
    }

    public final double filter(double value) {
        double v;
        if (smoothed == null) {
            smoothed = v = value;
            return v;
        } else {
            // With alpha 0.5, output 10 and sample 20 give 15.
            smoothed = smoothed + alpha * (value - smoothed);
            return smoothed;
        }
    }

    public final void reset() {
        smoothed = null;
    }
}
