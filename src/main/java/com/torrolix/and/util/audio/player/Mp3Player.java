/*
 * Decodes an MP3 file with JLayer on a dedicated thread and pushes each frame as a PcmChunk into a
 * PcmPlayer's queue. Only 44100 Hz stereo frames are accepted. The millisecond fields position,
 * seekPosition and playLength are shared with the running DecodeTask. seek sets the target and may
 * ask the task to reopen the file, and the task skips decoding frames that end before that target.
 * start replaces any running task, while pause, resume and stop act through the task's volatile
 * flags and monitor. onStarted and onFinished are subclass hooks that run on the decode thread.
 */
package com.torrolix.and.util.audio.player;

import com.torrolix.and.util.audio.PcmChunk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3Player implements Player {
    private static final String LOG_TAG = "a";

    private DecodeTask decodeTask;

    private final String filePath;
    private final PcmPlayer sink;
    /**
     * End time, in milliseconds, of the last frame read. The decode thread writes it and seek
     * reads it.
     */
    private long position;
    /**
     * Kept on the player rather than the task, so a later start also skips ahead to it.
     */
    private long seekPosition;
    /**
     * Length, in milliseconds, played after seekPosition before decoding ends.
     */
    private long playLength;

    private File file;

    final class DecodeTask implements Runnable {
        private Bitstream bitstream;

        /**
         * When set, the next playing pass reopens the file and decodes from the start.
         */
        private volatile boolean reopen;
        private volatile boolean running = true;
        volatile boolean playing = true;

        public DecodeTask() {

        }

        @Override
        public final void run() {

            try {

                position = 0;

                // The file is read through an 8 KiB buffer. A missing file reaches the
                // FileNotFoundException handler before onStarted runs.
                BufferedInputStream bufferedstream = new BufferedInputStream(new FileInputStream(file), 8 * 1024);
                bitstream = new Bitstream(bufferedstream);

                Decoder decoder = new Decoder();

                onStarted();

                while (true) {
                    if (!running) {
                        // Stopping reports onFinished(false). Ending and failing both report true.
                        closeStream(bitstream);
                        onFinished(false);
                        return;
                    }

                    if (playing) {
                        if (reopen) {
                            closeStream(bitstream);
                            bufferedstream = new BufferedInputStream(new FileInputStream(file), 8 * 1024);
                            bitstream = new Bitstream(bufferedstream);
                            decoder = new Decoder();
                            reopen = false;
                            position = 0;
                        }

                        final Header frameHeader = bitstream.readFrame();
                        // A null header means the end of the stream.
                        if (frameHeader == null) {

                            closeStream(bitstream);

                            onFinished(true);
                            return;
                        }
                        // The compound assignment truncates the float frame duration each time.
                        // With 26.12 ms frames, position grows by 26 per frame.
                        position += frameHeader.ms_per_frame();
                        // Frames that end before the target are read but not decoded. With a
                        // seekPosition of 30500, decoding resumes at the first frame whose end
                        // passes 30500.
                        final boolean skip = position < seekPosition;

                        if (!skip) {
                            SampleBuffer sampleBuffer = (SampleBuffer) decoder.decodeFrame(frameHeader, bitstream);

                            final int actualSampleRate = sampleBuffer.getSampleFrequency();
                            final int channels = sampleBuffer.getChannelCount();
                            // Any other format throws. The general Exception handler then ends
                            // playback with onFinished(true).
                            if (actualSampleRate != 44100 || channels != 2) {
                                throw new IllegalArgumentException("mono or non-44100 MP3 not supported");
                            }

                            short[] pcm = sampleBuffer.getBuffer();
                            PcmChunk chunk = new PcmChunk();
                            // The decoder reuses its output buffer for the next frame, so the
                            // queued chunk needs its own copy.
                            chunk.samples = Arrays.copyOf(pcm, pcm.length);
                            chunk.sampleRate = actualSampleRate;
                            chunk.position = position;
                            // put blocks while the queue holds 20 chunks, which pauses decoding
                            // until the writer catches up.
                            sink.queue.put(chunk);
                        }

                        // Stop once the requested play length past the seek position has been read
                        if ((position >= seekPosition + playLength)) {
                            closeStream(bitstream);
                            onFinished(true);
                            return;
                        }

                        // The frame is released before the next readFrame, including for skipped
                        // frames.
                        bitstream.closeFrame();

                    } else {
                        // Parked here until wake or stop notifies this task's monitor.
                        synchronized (this) {
                            while (!playing && running) {
                                wait();
                            }
                        }
                        playing = true;
                    }

                }

            } catch (BitstreamException e) {
                onFinished(true);
                return;
            } catch (DecoderException e) {
                onFinished(true);
                return;

            } catch (InterruptedException e) {
                onFinished(true);
                return;
            } catch (FileNotFoundException e) {
                onFinished(true);
                return;
            } catch (Exception e) {
                onFinished(true);
                return;
            } finally {
                // The stream is closed again here, whichever way run exits.
                closeStream(bitstream);
            }

        }

        public final void stop() {
            running = false;
            if (!playing) {
                wake();
            }

        }

        /**
         * Close failures are rethrown as IllegalArgumentException.
         */
        private static void closeStream(Bitstream bitstream) {
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (BitstreamException e) {
                    throw new IllegalArgumentException("Close stream error ", e);
                }
            }
        }

        /**
         * It synchronizes on the DecodeTask, the same monitor that run waits on.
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

    /**
     * By default playback starts at 0 ms and runs to the end of the file.
     */
    public Mp3Player(String filePath, PcmPlayer pcmPlayer) {
        sink = pcmPlayer;
        this.filePath = filePath;
        seekPosition = 0;
        playLength = Integer.MAX_VALUE;

        file = new File(filePath);

    }

    @Override
    public final synchronized void stop() {
        if (decodeTask != null) {
            decodeTask.stop();
        }

    }

    @Override
    public final synchronized void seek(long seekPosition) {
        // Before start there is no task, and the requested position is not stored.
        if (decodeTask == null) {
            return;
        }

        // If position is 30000, then 30500 (< 31000) and 10000 both reopen the file and skip up to
        // the target. 60000 just skips forward from the current frame.
        this.seekPosition = seekPosition;
        // Seeking backwards (or close to the current position) needs the decoder restarted from the beginning
        decodeTask.reopen = seekPosition < position + 1000;

    }

    @Override
    public final synchronized void start() {
        // The previous task is stopped so that only one thread decodes into the queue.
        if (decodeTask != null) {
            decodeTask.stop();
        }
        if (sink != null) {
            decodeTask = new DecodeTask();
            Thread decodeThread = new Thread(decodeTask);
            decodeThread.setPriority(Thread.MAX_PRIORITY);
            decodeThread.start();
        }

    }

    @Override
    public final void pause() {
        if (decodeTask != null) {

            // The decode thread sees the flag on its next pass and parks.
            decodeTask.playing = false;
        }

    }

    @Override
    public final void resume() {
        if (decodeTask != null) {

            decodeTask.wake();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stop();

    }

    
    @Override
    public final boolean isPlaying() {
        return decodeTask != null && decodeTask.playing ;
    }

    
    @Override
    public final boolean isFinished() {
        // This is true until start has run, and again once stop or the end of the stream has
        // cleared running.
        return decodeTask == null || !decodeTask.running ;
    }

    public void onStarted() {

    }

    public void onFinished(boolean normal) {

    }

}
