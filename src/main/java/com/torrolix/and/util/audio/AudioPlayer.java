/*
 * Playback controls for a whole AudioMedia track, plus seeking, pausing, resuming and a speed
 * setting.
 */
package com.torrolix.and.util.audio;

import com.torrolix.and.gliderun.domain.entity.AudioMedia;

public interface AudioPlayer {

    boolean isFinished();

    boolean isPlaying();

    void pause();

    void play(AudioMedia track);

    void resume();

    void seek(long position);

    int getSpeed();
    
    void setSpeed(int speed);

    void stop();
}
