/*
 * Control contract that PcmPlayer uses to drive a PCM source: lifecycle, millisecond seek, pause
 * and status.
 */
package com.torrolix.and.util.audio.player;

public interface Player {
    public void stop();
    public void seek(long msec);
    public void start();
    public void pause();
    public void resume();
    public boolean isPlaying();
    
    public boolean isFinished();
}
