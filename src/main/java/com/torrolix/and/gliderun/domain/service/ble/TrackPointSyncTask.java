/*
 * Saves the sensor's buffered history points into the global activity through SessionService on an
 * AsyncTask, then records the newest saved point time and the sync time in AppSettings. Afterwards
 * it clears the buffer, sets the sync state to idle and unbinds the service.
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

final class TrackPointSyncTask extends AsyncTask {
	final SessionConnection connection;
	final SessionService s;
	TrackPointSyncTask(SessionConnection connection, SessionService s) {
		this.connection = connection;
		this.s = s;
	}

	@Override
	protected final Object doInBackground(Object[] p1) {
		return syncTrackPoints();
	}

	private Void syncTrackPoints() {
		try {
			TrackActivity activity = DataAccess.getInstance().getOrCreateGlobalActivity();

			// Points are filtered again against the last saved time; a value that is not positive
			// or lies in the future keeps the whole buffer.
			long millis = AppSettings.getLong2(connection.task.sensor.shouldRetry() + connection.task.sensor.config.getId() + ".track_point.last.millis", -1);
			Date lastTime = null;
			if (millis > 0 && millis < System.currentTimeMillis()) {
				lastTime = new Date(millis);
			}
			List<TrackPoint> points;
			if (lastTime != null) {
				points = new ArrayList<>();
				for (TrackPoint trackPoint : connection.task.sensor.trackPoints) {
					if (trackPoint.date.after(lastTime)) {
						points.add(trackPoint);
					}
				}
			} else {
				points = connection.task.sensor.trackPoints;
			}
			if (AppSettings.getBoolean2("sensor_synchronization_toast_enabled", true)) {
				Toaster.postToast(connection.task.sensor.context.getString(R.string.sensor_sync_finish, connection.task.sensor.config.getId(), String.valueOf(points.size())));
			}

			if (!points.isEmpty()) {
				millis = -1;
				// The partition argument is points.size() / 500 with a minimum of 1, so 1200
				// points give 2. Each non-empty sublist is saved in turn, and millis ends as the
				// latest of the first and last dates of every sublist, checking both ends so the
				// result holds whatever the order.
				for (List<TrackPoint> sublist : ListUtils.partition(points, Math.max(1, points.size() / 500))) {
					if (!sublist.isEmpty()) {
						s.saveTrackPoints(activity, sublist);
						millis = Math.max(sublist.get(sublist.size() - 1).date.getTime(), millis);
						millis = Math.max(sublist.get(0).date.getTime(), millis);
					}
				}
				// Newest saved time is stored per device and under a shared key, and only when
				// points were saved; an empty sync keeps the previous value.
				AppSettings.putLong(connection.task.sensor.shouldRetry() + connection.task.sensor.config.getId() + ".track_point.last.millis", millis);

				AppSettings.putLong("wearable.activity_track_last_point_pedometer.millis", millis);
			}

			// Last-update time is written even when nothing was saved, which restarts the one-hour
			// wait used by onConnected and checkTimeout.
			millis = System.currentTimeMillis();
			AppSettings.putLong(connection.task.sensor.shouldRetry() + connection.task.sensor.config.getId() + ".activity_track_last_update", millis);
			AppSettings.putLong("wearable.activity_track_last_update", millis);
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so onPostExecute still runs and the sensor
			// returns to idle.
			Logs.logException(GetFitSensor.logTag, e);
		}

		return null;
	}

	@Override
	protected final void onPostExecute(Object pResult) {
		// Runs on the main thread after the save; clearing the buffer and setting state 0 lets the
		// next DATA_REQUEST pass its compare-and-set.
		connection.task.sensor.trackPoints = null;
		connection.task.sensor.syncState.set(0);
		connection.unbind(connection.task.sensor.context);
	}
}
