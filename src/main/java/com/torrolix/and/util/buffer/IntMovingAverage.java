/*
 * Ring buffer of int samples whose average covers only the slots written so far, so it gives a
 * value before the window fills.
 */
package com.torrolix.and.util.buffer;

public final class IntMovingAverage {

    public final Integer window[];
    public boolean empty = true;
    private int index = 0;

    public IntMovingAverage(int winSize) {
        window = new Integer[winSize];
    }

    public final void add(int value) {
        empty = false;
        if (index == window.length) {
            index = 0;
        }
        window[index] = value;
        index++;
    }

    public final int average() {
        int sum = 0;
        int n = 0;
        for (int i = 0; i < window.length; i++) {
            Integer sample = window[i];
            if (sample != null) {
                sum += sample;
                n++;
            }
        }
        // Integer division truncates, so samples 1 and 2 average to 1; an empty window returns 0.
        return n > 0 ? sum / n : 0;
    }
}
