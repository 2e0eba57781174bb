/*
 * Periodic check started by the sync request. It returns while history packets keep arriving; once
 * none has come for over 4 s it cancels its timer and binds SessionService so the buffered points
 * get saved.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import com.torrolix.and.gliderun.domain.service.SessionService;

import java.util.Timer;
import java.util.TimerTask;

final class SyncScheduleTask extends TimerTask {
	final GetFitSensor sensor;
	final Timer timer;

	SyncScheduleTask(GetFitSensor sensor, Timer timer) {
		this.sensor = sensor;
		this.timer = timer;
	}

	@Override
	public final void run() {
		// wait until no packet has arrived for 4 seconds before processing
		long millisSinceLastPacket = System.currentTimeMillis() - sensor.lastPacketMillis;
		if (millisSinceLastPacket <= 4000) {
			return;
		}

		timer.cancel();
		timer.purge();

		new SessionConnection(this, SessionService.class, sensor.context);
	}
}
