/*
 * Stand-in for Google Play services (location). The fused location API hands on the updates of
 * Android's LocationManager GPS provider; activity recognition reports no activity. Written from
 * the callers in this project.
 */
package com.google.android.gms.location;

import android.content.Intent;

/** Activity recognition reports nothing here, so no intent carries a result. */
public class ActivityRecognitionResult {

	private final DetectedActivity mostProbableActivity;

	ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
		this.mostProbableActivity = mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return false;
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return null;
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
