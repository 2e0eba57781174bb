package com.torrolix.and.gliderun.domain.service.ble;

import com.torrolix.and.gliderun.domain.service.SessionService;

import java.util.Timer;
import java.util.TimerTask;

final class SyncTimerTask extends TimerTask {

	final GetFitDevice device;
	final Timer timer;

	SyncTimerTask(GetFitDevice device, Timer timer) {
		this.device = device;
		this.timer = timer;
	}

	@Override
	public void run() {
		// lastDataTime is set only by track packets, so if none arrive the first check, at 16 s,
		// already ends the sync.
		long lastDataTimeGap = (System.currentTimeMillis() - device.lastDataTime);
		// No track data for more than 4 seconds: the transfer is over, store the points
		if (lastDataTimeGap > 4000) {
			timer.cancel();
			timer.purge();

			// Saving starts once SessionService is bound.
			new SessionLoadCallback(this, SessionService.class, device.context);
		}
	}
}
