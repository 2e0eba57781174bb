/*
 * Connects the seekable engine's callbacks to AudioMediaService. An ended track moves on to the
 * next entry. A resume recomputes tempo and refreshes the displays. Position reports update the
 * current entry and notify listeners when the position has moved at least a second from the last
 * reported point.
 */
package com.torrolix.and.gliderun.domain.service;

import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.util.audio.engine.SeekablePlaybackEngine;

final class AudioMediaPlaybackEngine extends SeekablePlaybackEngine {
    long lastPositionMsec;
    final AudioMediaService service;

    AudioMediaPlaybackEngine(AudioMediaService service, int bufferSize) {
        super(bufferSize);
        this.service = service;
    }

    @Override
    public final void onPlaybackEnded(boolean finished) {
        super.onPlaybackEnded(finished);
        if(finished) {
            this.service.playNext();
        }
    }

    @Override
    public final void onPlaybackResumed() {
        super.onPlaybackResumed();
        // Tempo is redone here because updateTempo only applies the cadence ratio while isPlaying
        // is true; otherwise it sets 100 percent.
        this.service.updateTempo();
        this.service.notifyEntryChanged(this.service.currentEntry, true);
    }

    @Override
    public final void onPositionChanged(long positionMsec) {
        AudioMediaPlayListEntry entry = this.service.currentEntry;
        if(entry != null) {
            entry.currentMsec = positionMsec;
            // Same throttle as the PCM variant: a change from 2000 to 2999 is stored silently, and
            // 3000 notifies.
            if(Math.abs(positionMsec - this.lastPositionMsec) >= 1000) {
                this.lastPositionMsec = positionMsec;
                this.service.notifyPointAdded(entry);
            }
        }
    }
}
