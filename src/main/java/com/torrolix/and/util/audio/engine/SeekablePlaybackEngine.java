package com.torrolix.and.util.audio.engine;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.audio.AudioPlayer;

/**
 * Plays one audio file at a time through Android's MediaPlayer, with seeking. While playing, the
 * position is reported every 250 ms through onPositionChanged. Speed changes the tempo without
 * the pitch, from Android 6 on; before that it stays 100.
 */
public abstract class SeekablePlaybackEngine implements AudioPlayer {
    private static final String LOG_TAG = "SeekablePlaybackEngine";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            MediaPlayer current = mediaPlayer;
            if (current != null && current.isPlaying()) {
                onPositionChanged(current.getCurrentPosition());
                handler.postDelayed(this, 250);
            }
        }
    };
    private MediaPlayer mediaPlayer;
    private int speed = 100;

    /**
     * MediaPlayer buffers by itself, so the engine's buffer size is not used.
     */
    public SeekablePlaybackEngine(int bufferSize) {
    }

    @Override
    public final synchronized void play(AudioMedia track) {
        release();
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackEnded(true);
            }
        });
        try {
            player.setDataSource(track.filePath);
            player.prepare();
        } catch (Exception e) {
            Logs.logException(LOG_TAG, e);
            player.release();
            onPlaybackEnded(false);
            return;
        }
        mediaPlayer = player;
        player.start();
        onPlaybackResumed();
    }

    @Override
    public final synchronized void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public final synchronized void resume() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            onPlaybackResumed();
        }
    }

    @Override
    public final synchronized void stop() {
        if (mediaPlayer != null) {
            onPlaybackEnded(false);
        }
    }

    @Override
    public final synchronized void seek(long position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) position);
        }
    }

    @Override
    public final int getSpeed() {
        return speed;
    }

    /**
     * Applied only while playing, since a new speed would also start a paused MediaPlayer. A speed
     * set meanwhile takes effect when playback resumes.
     */
    @Override
    public final synchronized void setSpeed(int speed) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        this.speed = speed;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed / 100f));
        }
    }

    @Override
    public final synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * True once the file has ended or was stopped, and before the first play.
     */
    @Override
    public final synchronized boolean isFinished() {
        return mediaPlayer == null;
    }

    /**
     * Called when the file has been played to its end (finished) or was stopped or could not be
     * played; releases the MediaPlayer. Overrides call super.
     */
    public void onPlaybackEnded(boolean finished) {
        release();
    }

    /**
     * Called when playback starts or resumes. Overrides call super.
     */
    public void onPlaybackResumed() {
        setSpeed(speed);
        handler.removeCallbacks(positionTask);
        handler.post(positionTask);
    }

    public abstract void onPositionChanged(long positionMsec);

    private synchronized void release() {
        handler.removeCallbacks(positionTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
