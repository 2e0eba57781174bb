/*
 * Stores the points collected during a sync in the global activity through SessionService, keeping
 * only those newer than the last stored point. It then records the newest stored point time and
 * the completion time in settings, which the next sync and the one-hour sync checks read. Any
 * exception is logged and the task still completes.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.os.AsyncTask;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.ListUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.Toaster;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class SyncTrackTask extends AsyncTask<Void, Integer, Void> {

	final SessionLoadCallback loader;
	final SessionService service;

	SyncTrackTask(SessionLoadCallback loader, SessionService service) {
		this.loader = loader;
		this.service = service;
	}

	@Override
	protected final Void doInBackground(Void... param) {
		return syncTrackPoints();
	}

	private Void syncTrackPoints() {
		try {
			TrackActivity globalActivity = DataAccess.getInstance().getOrCreateGlobalActivity();

			long lastTrackTimeMillis = AppSettings.getLong2(GetFitDevice.shouldRetry() + loader.timerTask.device.config.getId() + ".track_point.last.millis", -1L);
			// A missing, non-positive or future stored time gives null, and then every collected
			// point is kept.
			Date lastTrackTime = (lastTrackTimeMillis > 0) && (lastTrackTimeMillis < System.currentTimeMillis()) ? new Date(lastTrackTimeMillis) : null;

			List<TrackPoint> filteredPoints;

			if (lastTrackTime != null) {
				filteredPoints = new ArrayList<TrackPoint>();

				for (TrackPoint point : loader.timerTask.device.trackPoints) {
					if (point.date.after(lastTrackTime)) {
						filteredPoints.add(point);
					}
				}
			} else {
				filteredPoints = loader.timerTask.device.trackPoints;
			}

			if (AppSettings.getBoolean2("sensor_synchronization_toast_enabled", true)) {
				Toaster.postToast(loader.timerTask.device.context.getString(R.string.sensor_sync_finish, loader.timerTask.device.config.getId(), String.valueOf(filteredPoints.size())));
			}

			long maxPedometerTrackPointMillis = -1;

			if (!filteredPoints.isEmpty()) {
				// Points are stored in batches
				int storeBatchSize = Math.max(1, filteredPoints.size() / 500);

				List<List<TrackPoint>> partition = ListUtils.partition(filteredPoints, storeBatchSize);

				for (List<TrackPoint> trackPoints : partition) {
					if (!trackPoints.isEmpty()) {
						service.saveTrackPoints(globalActivity, trackPoints);

						// Both ends of each batch are checked, so the newest time is found
						// whichever way the points in a batch are ordered.
						maxPedometerTrackPointMillis = Math.max(trackPoints.get(trackPoints.size() - 1).date.getTime(), maxPedometerTrackPointMillis);
						maxPedometerTrackPointMillis = Math.max(trackPoints.get(0).date.getTime(), maxPedometerTrackPointMillis);
					}
				}

				// Written only when something was stored, so an empty sync keeps the previous
				// cut-off.
				AppSettings.putLong(GetFitDevice.shouldRetry() + loader.timerTask.device.config.getId() + ".track_point.last.millis", maxPedometerTrackPointMillis);
				AppSettings.putLong("wearable.activity_track_last_point_pedometer.millis", maxPedometerTrackPointMillis);
			}

			// The completion time is written even when nothing was stored, which restarts the
			// one-hour interval checked in onConnected and checkTimeout.
			long lastActivityUpdate = System.currentTimeMillis();

			AppSettings.putLong("getfit." + loader.timerTask.device.config.getId() + ".activity_track_last_update", lastActivityUpdate);
			AppSettings.putLong("wearable.activity_track_last_update", lastActivityUpdate);
		} catch (Exception e) {
			Logs.logException(GetFitDevice.TAG9, e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread after doInBackground, including after a caught exception, so the
		// device always drops its points and leaves the syncing state.
		loader.timerTask.device.trackPoints = null;
		loader.timerTask.device.syncState.set(0);

		loader.unbind(loader.timerTask.device.context);
	}
}
