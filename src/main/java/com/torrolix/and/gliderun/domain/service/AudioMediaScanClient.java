/*
 * Counts MediaScannerConnection completion callbacks and calls onCleared on every listener of the
 * service once the count reaches the size of the given list.
 */
package com.torrolix.and.gliderun.domain.service;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;

public final class AudioMediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final AudioMediaService service;
    final ArrayList list;
    int scanCount;

    public AudioMediaScanClient(AudioMediaService service, ArrayList list) {
        super();
        this.service = service;
        this.list = list;
        scanCount = 0;
    }

    @Override
    public final void onMediaScannerConnected() {
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        ++this.scanCount;
        // Equality makes this fire once, when the callback for the list.size()-th path arrives;
        // with an empty list the count starts at 1 and never matches.
        if(this.scanCount == this.list.size()) {
            for (TrackPointListener listener : this.service.listeners.values()) {
                listener.onCleared();
            }
        }
    }
}
