/*
 * Stand-in for Google Play services (location). The fused location API hands on the updates of
 * Android's LocationManager GPS provider; activity recognition reports no activity. Written from
 * the callers in this project.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class ActivityRecognition {

	public static final Api API = new Api("ActivityRecognition.API");

	/** Accepts the requests and never sends a result. */
	public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi() {
		@Override
		public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
				PendingIntent callbackIntent) {
			return new PendingResult<Status>(Status.SUCCESS);
		}

		@Override
		public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
			return new PendingResult<Status>(Status.SUCCESS);
		}
	};

	private ActivityRecognition() {
	}
}
