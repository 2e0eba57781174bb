/*
 * Callback for lap events: time and pace updates, plus lap start and end with their activity.
 */
package com.torrolix.and.gliderun.domain.service;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;

public interface LapListener {

    void onTimeChanged(long time, long paceTime);

    void onLapStart(TrackActivity trackActivity);
    
	void onLapEnd(TrackActivity point2);
    
}
