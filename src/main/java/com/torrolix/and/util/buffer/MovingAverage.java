/*
 * Ring buffer of doubles whose average counts only the slots that isValid accepts. filter adds a
 * sample and returns the new average, so outputs before the window fills use fewer samples.
 */
package com.torrolix.and.util.buffer;

public class MovingAverage implements Filter {

    public final Double window[];
    private int index = 0;

    public MovingAverage(int winSize) {
        window = new Double[winSize];
    }

    public final double filter(double value) {
        add(value);
        return average();
    }

    public final MovingAverage add(double value) {
        if (index == window.length) {
            index = 0;
        }
        window[index] = value;
        index++;
        return this;
    }

    public final double average() {
        double sum = 0;
        int n = 0;
        for (int i = 0; i < window.length; i++) {
            Double sample = window[i];
            if (isValid(sample)) {
                sum += sample;
                n++;
            }
        }
        // Slots holding 2 and 4 in a window of 4 average to 3; with nothing valid the result is 0.
        return n > 0 ? sum / n : 0;
    }

    /**
     * Not final, so a subclass can exclude samples from the average.
     */
    public boolean isValid(Double sample) {
        return sample != null;
    }

    public final void reset() {
        for (int i = 0; i < window.length; i++) {
            window[i] = null;
        }
    }
}
