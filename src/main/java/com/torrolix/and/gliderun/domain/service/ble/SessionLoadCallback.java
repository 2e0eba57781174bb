/*
 * Receives the bound session service at the end of a sync and hands it to a new SyncTrackTask,
 * which stores the collected track points and later unbinds; SyncTimerTask creates this binder.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.content.Context;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.SessionService;

final class SessionLoadCallback extends ServiceBinder {

	final SyncTimerTask timerTask;

	SessionLoadCallback(SyncTimerTask timerTask, Class clss, Context context) {
		super(clss, context);
		this.timerTask = timerTask;
	}

	@Override
	public final void onServiceBound(Object service) {
		SessionService sessionService = (SessionService) service;

		SyncTrackTask syncTrackTask = new SyncTrackTask(this, sessionService);

		syncTrackTask.execute();
	}
}
