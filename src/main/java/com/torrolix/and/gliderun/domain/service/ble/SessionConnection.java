/*
 * Binder for SessionService created by SyncScheduleTask; once the service connects it starts a
 * TrackPointSyncTask, which reaches the sensor through the task field and unbinds this connection
 * when it finishes.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.content.Context;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.SessionService;

final class SessionConnection extends ServiceBinder {
	final SyncScheduleTask task;
	SessionConnection(SyncScheduleTask task, Class c, Context context) {
		super(c, context);
		this.task = task;
	}

	@Override
	public final void onServiceConnected(Object service) {
		SessionService s = (SessionService) service;
		new TrackPointSyncTask(this, s).execute(new Void[0]);

	}
}
