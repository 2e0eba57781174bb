/*
 * Generates a metronome click track as PCM and feeds it to a PcmPlayer's queue from its own
 * thread. Each beat is one 1024-sample 440 Hz tone block, followed by silent rest blocks sized so
 * the beat spans about 60/bpm seconds at 44100 Hz. Beats cycle through loudBeats audible beats and
 * restBeats silent ones. start replaces any running ToneLoop, pause and resume toggle its playing
 * flag, and stop ends it. The queue's fixed capacity paces generation.
 */
package com.torrolix.and.util.audio.player;

import com.torrolix.and.util.audio.PcmChunk;

public class MetronomePlayer implements Player {
    private static final String LOG_TAG = "d";

    /**
     * This is the current generator. It is replaced on each start and kept after stop, so
     * isFinished can read its running flag.
     */
    private ToneLoop loop;

    private final PcmPlayer sink;
    private int bpm;

    /**
     * PcmPlayer writes at its own 44100 Hz track rate. Here this value sets the tone's pitch and
     * the number of samples per beat.
     */
    private int sampleRate = 44100;
    private int loudBeats;
    private int restBeats;

    public MetronomePlayer(int bpm, int loudBeats, int restBeats, PcmPlayer pcmPlayer) {
        sink = pcmPlayer;
        this.bpm = bpm;
        this.loudBeats = loudBeats;
        this.restBeats = restBeats;

    }

    @Override
    public final synchronized void stop() {
        if (loop != null) {
            loop.stop();
        }

    }

    @Override
    public final synchronized void seek(long seekPosition) {
    }

    @Override
    public final synchronized void start() {
        // The old loop is stopped first so that two threads never feed the same queue.
        if (loop != null) {
            loop.stop();
        }
        if (sink != null) {
            loop = new ToneLoop();
            Thread decodeThread = new Thread(loop);
            decodeThread.setPriority(Thread.MAX_PRIORITY);
            decodeThread.start();
        }

    }

    @Override
    public final void pause() {

        if (loop != null) {
            // The loop thread reads this volatile flag on its next pass and parks in wait.
            loop.playing = false;
        }

    }

    @Override
    public final void resume() {
        if (loop != null) {

            // wake sets playing and notifies the loop's monitor, which releases the parked thread.
            loop.wake();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stop();

    }

    @Override
    public final boolean isPlaying() {
        // This is false before the first start, while paused, and after the loop ends.
        return loop != null && loop.playing;
    }

    @Override
    public final boolean isFinished() {
        // This is true until start has run, and again once stop has cleared the loop's running
        // flag.
        return loop == null || !loop.running;
    }

    final class ToneLoop implements Runnable {

        /**
         * 1024 samples last about 23 ms at 44100 Hz.
         */
        private short[] tone = new short[1024];

        private short[] restBuffer;

        /**
         * It has the tone's length, so a silent beat keeps the same timing as a loud one.
         */
        private short[] silentBuffer = new short[tone.length];

        private int restBufferRepeat;
        private double freqOfTone = 440;

        /**
         * Written from other threads through stop, hence volatile.
         */
        private volatile boolean running = true;

        volatile boolean playing = true;
        private int loopTimes = 1;

        public ToneLoop() {

        }

        @Override
        public final void run() {

            double sample;
            short ramp;

            // One block of a sine wave at freqOfTone
            final double step = freqOfTone * 2 * Math.PI;
            for (int i = 0; i < tone.length; i++) {
                // This is sin(2π·440·i/44100), scaled below to an amplitude of 32000.
                sample = Math.sin(0 + ((double) i / sampleRate * step));
                ramp = 32000; //32000 is near MAX short

                tone[i] = (short) (sample * ramp);
                silentBuffer[i] = 0;

            }

            // The rest of each beat is filled with loopTimes silent rest blocks
            double bps = (60.0 / bpm);
            // For bpm 120, 60.0/120 = 0.5 s, and 44100 × 0.5 − 1024 = 21026 samples of silence are
            // needed after the tone.
            double samplesNeeded = (sampleRate * bps) - tone.length;

            // Continuing the bpm 120 example, 21026/1024 gives 20 rest blocks with a remainder of
            // 546 samples.
            int loopTimes = (int) (samplesNeeded / (1024));
            int newBufferSize = (int) (samplesNeeded - (1024 * loopTimes));
            this.loopTimes = loopTimes;
            // The countdown starts full, so output opens with one beat's rest blocks before the
            // first tone.
            restBufferRepeat = this.loopTimes;
            // The remainder is spread over the rest blocks: 546/20 + 1024 = 1051. A beat then
            // totals 1024 + 20 × 1051 = 22044 samples, close to the 22050 target.
            restBuffer = new short[(newBufferSize / this.loopTimes) + (1024)]; // Minimum size

            for (int i = 0; i < restBuffer.length; i++) {
                restBuffer[i] = 0x0000;
            }

            PcmChunk chunk;

            boolean loud = true;
            int runsPhase = 0;

            try {
                while (true) {

                    if (!running) {
                        return;
                    }

                    if (playing) {

                        chunk = new PcmChunk();

                        // Once the rest blocks of the current beat are used up, the next beat's
                        // block is chosen.
                        if (restBufferRepeat <= 0) {

                            // Alternate loudBeats sounding beats with restBeats silent beats
                            if (loud) {
                                // With loudBeats 3 and restBeats 1 there are 3 loud beats,
                                // then 1 silent one.
                                if (runsPhase >= loudBeats) {
                                    loud = false;
                                    runsPhase = 0;
                                }
                            } else {
                                if (runsPhase >= restBeats) {
                                    loud = true;
                                    runsPhase = 0;
                                }
                            }

                            if (loud) {
                                chunk.samples = tone;
                                runsPhase++;
                                // Each beat block refills the rest countdown for the following
                                // beat.
                                restBufferRepeat = loopTimes;
                            } else {
                                chunk.samples = silentBuffer;
                                runsPhase++;
                                restBufferRepeat = loopTimes;

                            }

                        } else {
                            chunk.samples = restBuffer;
                            restBufferRepeat--;
                        }
                        chunk.sampleRate = sampleRate;
                        // The metronome has no timeline, so PcmPlayer's onPosition receives 0.
                        chunk.position = 0;
                        // put blocks while 20 chunks are queued, which holds this thread to the
                        // writer's pace.
                        sink.queue.put(chunk);

                    } else {
                        // Waits until resumed or stopped; a pending stop then exits on the
                        // running check.
                        synchronized (this) {
                            while (!playing && running) {
                                wait();
                            }
                        }
                        playing = true;
                    }

                }

            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                return;
            }

        }

        /**
         * A paused loop is woken so that it leaves wait and sees running as false.
         */
        public final void stop() {
            running = false;
            if (!playing) {
                wake();
            }

        }

        /**
         * It synchronizes on the ToneLoop itself, the same monitor that run waits on.
         */
        public final void wake() {
            try {
                synchronized (this) {
                    playing = true;
                    notifyAll();
                }
            } catch (IllegalMonitorStateException e) {
                // Nothing to wake
            }
        }
    }

}
