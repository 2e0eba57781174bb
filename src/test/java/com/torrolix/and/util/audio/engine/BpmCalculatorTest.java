/*
 * Feeds BpmCalculator.Loudness synthetic audio and checks bpm. A stereo click track must yield its
 * own tempo rather than half of it, and seeded noise yields 0 unless an estimate is forced.
 */
package com.torrolix.and.util.audio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Random;

public class BpmCalculatorTest {
    private static final int RATE = 44100;

    /**
     * Each beat is a 441-sample (10 ms) 1 kHz burst written to both interleaved channels. At 129
     * BPM the period is 60*44100/129 ≈ 20511.6 samples, truncated per beat, and the loop stops 441
     * samples early so the last burst fits.
     */
    private static BpmCalculator.Loudness clicks(double bpm, int seconds) {
        short[] pcm = new short[RATE * seconds * 2];
        double period = 60.0 * RATE / bpm;
        for (double beat = 0; beat < RATE * seconds - 441; beat += period) {
            for (int i = 0; i < 441; i++) {
                short value = (short) (10000 * Math.sin(2 * Math.PI * 1000 * i / RATE));
                pcm[2 * ((int) beat + i)] = value;
                pcm[2 * ((int) beat + i) + 1] = value;
            }
        }
        BpmCalculator.Loudness loudness = new BpmCalculator.Loudness(RATE);
        loudness.add(pcm, 2);
        return loudness;
    }

    /** 129 BPM falls between two 10 ms frames, and every second beat repeats it at 64.5 BPM. */
    @Test
    public void findsTheBeatOfAClickTrackNotItsHalf() {
        assertEquals(129, clicks(129, 20).bpm(false));
    }

    /** Noise has no beat: the batch scan keeps it unknown, an estimate asked for gets a guess. */
    @Test
    public void givesNoBeatForNoiseUnlessForced() {
        // The fixed seed keeps the noise, and so the result, the same on every run. The values run
        // from 0 to 19999 and the samples are mono, hence the channel count of 1 below.
        Random random = new Random(7);
        short[] pcm = new short[RATE * 20];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) random.nextInt(20000);
        }
        BpmCalculator.Loudness loudness = new BpmCalculator.Loudness(RATE);
        loudness.add(pcm, 1);
        assertEquals(0, loudness.bpm(false));
        int guess = loudness.bpm(true);
        assertTrue(guess >= 60 && guess <= 220);
    }
}
