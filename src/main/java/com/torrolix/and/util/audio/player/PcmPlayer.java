/*
 * Plays PCM chunks through an Android AudioTrack. A Player, such as Mp3Player or MetronomePlayer,
 * fills the bounded queue, and a single writer thread drains it into the track. The writer creates
 * the track when it starts and releases it once the queue stays empty for 10 seconds or the thread
 * is interrupted. play swaps in a new Player, stopping the old one and discarding its queued
 * chunks. The other controls forward to the current Player, and speed changes the track's playback
 * rate.
 */
package com.torrolix.and.util.audio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.util.audio.AudioPlayer;
import com.torrolix.and.util.audio.PcmChunk;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PcmPlayer implements AudioPlayer {
    private static final String LOG_TAG = "c";

    private AudioTrack track;

    private Player player;
    private int bufferSize;

    /**
     * The writer loop runs while this is true. Idle timeout, interrupt and finalize clear it.
     */
    boolean writing = true;

    private int sampleRate = 44100;

    private int bufferMultiplier = 1;

    public int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;

    public int encoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Guards startWriter so that at most one writer thread runs. It is reset after the track is
     * released.
     */
    private AtomicBoolean writerStarted = new AtomicBoolean(false);

    /**
     * Producers block on put once 20 chunks wait here.
     */
    BlockingQueue<PcmChunk> queue = new ArrayBlockingQueue<PcmChunk>(20);

    /**
     * Speed is a percentage of the 44100 Hz base rate.
     */
    private int speed = 100;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        writing = false;
    }

    @Override
    public final int getSpeed() {
        return speed;
    }

    @Override
    public final boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;

    }

    @Override
    public final boolean isFinished() {
        // track is null whenever no writer is running, so an idle player counts as finished.
        return track == null || player == null || player.isFinished() ; 

    }

    private synchronized void releaseTrack() {
        track.stop();
        track.release();
        track = null;
    }

    private synchronized void createTrack() {
        // The minimum buffer is scaled by bufferMultiplier, which is 1 here.
        bufferSize = (AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)) * bufferMultiplier;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, bufferSize, AudioTrack.MODE_STREAM);

        // The track is started before any write, so streamed samples play as they arrive.
        track.play();
    }

    @SuppressWarnings("static-method")
    public void onFinished(boolean ok) {

    }

    @SuppressWarnings("static-method")
    public void onPosition(long position) {

    }

    @Override
    public final void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * The old player is stopped before the new one starts. Resetting speed only stores it while no
     * track exists, and the writer applies the stored speed when it creates one.
     */
    public final void play(Player player) {
        if (this.player != null) {
            this.player.stop();
            // Chunks left by the old player are dropped so they do not play before the new source.
            queue.clear();

        }
        setSpeed(100);

        this.player = player;
        this.player.start();
        // startWriter does nothing if a writer is already running, and it keeps draining the
        // shared queue.
        startWriter();

    }

    @Override
    public final void resume() {
        if (player != null) {
            player.resume();
            // After a pause of more than 10 seconds the writer has exited and released the track,
            // so a new writer is started.
            if (!writerStarted.get()) {
                startWriter();
            }

        }
    }

    @Override
    public final void seek(long msecPosition) {
        if (player != null) {
            player.seek(msecPosition);
        }
    }

    @SuppressWarnings("static-method")
    public void onStarted() {

    }

    @Override
    public final void setSpeed(int speed) {

        if (track == null) {
            this.speed = speed;
            return;
        }
        // At speed 150 the rate is 44100 × 150 / 100 = 66150 Hz.
        int deviceSampleRate = sampleRate * speed / 100;
        // setPlaybackRate returns 0 on success and an error code otherwise.
        int result = track.setPlaybackRate(deviceSampleRate);

        if (result != 0) {
            // Rate rejected by the track: the previous speed stays
            return;
        }
        this.speed = speed;

    }

    private void startWriter() {
        // Only the caller that flips the flag from false to true starts a thread.
        if (writerStarted.compareAndSet(false, true)) {
            Thread writerThread = new Thread() {

                @Override
                public final void run() {
                    setPriority(MAX_PRIORITY);
                    createTrack();
                    // Applies any speed stored while no track existed.
                    setSpeed(speed);
                    writing = true;
                    PcmChunk chunk;
                    while (writing) {
                        try {
                            chunk = queue.poll(10, TimeUnit.SECONDS);

                            if (chunk != null) {

                                final int length = chunk.samples.length;
                                final short[] samples = chunk.samples;
                                // The position is reported as the chunk is handed to the track.
                                // Mp3Player chunks carry the frame end time in milliseconds.
                                onPosition(chunk.position);

                                // In stream mode, write blocks until the track accepts the
                                // samples, which paces the whole pipeline.
                                track.write(samples, 0, length);
                            } else {
                                // Nothing queued for 10 seconds: stop writing
                                writing = false;

                            }
                        } catch (InterruptedException e) {
                            writing = false;
                        }
                    }
                    // The track is released before the flag clears, so a new writer creates a
                    // fresh track.
                    releaseTrack();
                    writerStarted.set(false);
                }

            };
            writerThread.start();
        }
    }

    @Override
    public final void stop() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public final void play(AudioMedia track) {
        // The anonymous subclass forwards Mp3Player's start and finish hooks to this PcmPlayer's
        // own hooks.
        Player player = new Mp3Player(track.filePath, this) {

            @Override
            public final void onFinished(boolean end) {
                super.onFinished(end);
                PcmPlayer.this.onFinished(end);
            }

            @Override
            public final void onStarted() {
                super.onStarted();
                PcmPlayer.this.onStarted();
            }

        };
        
        
        PcmPlayer.this.play(player);
    }

}
