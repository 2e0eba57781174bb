/*
 * Connects the PCM player's callbacks to AudioMediaService. A finished track advances the
 * playlist, and a start pushes the service's current entry to its displays. Each position report
 * updates that entry, and listeners are told at most once per second of position change.
 */
package com.torrolix.and.gliderun.domain.service;

import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.util.audio.player.PcmPlayer;

final class AudioMediaPcmPlayer extends PcmPlayer {
    long lastPositionMsec;
    final AudioMediaService service;

    AudioMediaPcmPlayer(AudioMediaService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onFinished(boolean finished) {
        super.onFinished(finished);
        if(finished) {
            this.service.playNext();
        }
    }

    @Override
    public final void onStarted() {
        super.onStarted();
        this.service.notifyEntryChanged(this.service.currentEntry, true);
    }

    @Override
    public final void onPosition(long positionMsec) {
        AudioMediaPlayListEntry entry = this.service.currentEntry;
        if(entry != null) {
            entry.currentMsec = positionMsec;
            // With lastPositionMsec at 0, reports at 400 and 900 only store the position, while
            // 1000 notifies and becomes the new baseline; a backward jump of a second or more also
            // notifies.
            if(Math.abs(positionMsec - this.lastPositionMsec) >= 1000) {
                this.lastPositionMsec = positionMsec;
                this.service.notifyPointAdded(entry);
            }
        }
    }
}
