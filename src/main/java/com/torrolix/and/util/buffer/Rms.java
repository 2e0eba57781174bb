/*
 * Root mean square of 16-bit samples, with the squares summed in a long; empty input gives NaN.
 */
package com.torrolix.and.util.buffer;

public final class Rms {

    public static double rms(short samples[]) {
        long sum = 0;
        for (int i = 0; i < samples.length; i++) {
            sum += Math.pow(samples[i], 2.0D);
        }
        return Math.sqrt((double) sum / samples.length);
    }
}
