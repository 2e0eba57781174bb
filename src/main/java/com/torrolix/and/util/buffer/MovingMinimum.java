/*
 * Tracks the smallest of the last five samples. filter adds a sample and returns that minimum, and
 * reset empties the slots without moving the write position.
 */
package com.torrolix.and.util.buffer;

public final class MovingMinimum implements Filter {

    public final Double window[] = new Double[5];
    private int index = 0;

    public final double filter(double value) {
        add(value);
        return minimum();
    }

    public final MovingMinimum add(double value) {
        if (index == window.length) {
            index = 0;
        }
        window[index] = value;
        index++;
        return this;
    }

    public final double minimum() {
        double min = Double.MAX_VALUE;
        int n = 0;
        for (int i = 0; i < window.length; i++) {
            Double sample = window[i];

            if (sample != null) {
                min = Math.min(sample, min);
                n++;
            }
        }

        // With samples 3, 1 and 4 the minimum is 1; an empty window returns 0, not MAX_VALUE.
        return n > 0 ? min : 0;
    }

    public final void reset() {
        for (int i = 0; i < window.length; i++) {
            window[i] = null;
        }
    }
}
