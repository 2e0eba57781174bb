/*
 * Callback for changes to a list of playlist entries: appended, inserted at an index, flagged, or
 * all cleared.
 */
package com.torrolix.and.gliderun.domain.service;

import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;

public interface TrackPointListener {

    void onPointAdded(AudioMediaPlayListEntry point);

    void onPointInserted(AudioMediaPlayListEntry point, int index);

    void onPointFlagged(AudioMediaPlayListEntry point, boolean rowFlag);

    void onCleared();
}
