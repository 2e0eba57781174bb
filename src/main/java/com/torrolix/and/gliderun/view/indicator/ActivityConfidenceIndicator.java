/*
 * Shows the name of the most probable detected activity followed by its confidence number. It
 * updates on each recognition result and is seeded from the service's stored activityType and
 * confidence when the service becomes available.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.torrolix.and.gliderun.domain.service.ActivityRecognitionService;

public final class ActivityConfidenceIndicator extends ActivityRecognitionIndicator {

    @Override
    public final void onActivityRecognitionResult(ActivityRecognitionResult result) {
        DetectedActivity mostProbableActivity = result.getMostProbableActivity();
        final int confidence = mostProbableActivity.getConfidence();
        showActivity(mostProbableActivity.getType(), confidence);
    }

    private void showActivity(final int activityType, final int confidence) {
        // Posting to the main looper lets this method be called from any thread, since Android
        // views must be changed on the UI thread. The name lookup and setText both happen inside
        // the posted runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String activityName = ActivityRecognitionService.getActivityName(activityType);
                valueView.setText(activityName + " " + confidence);
            }
        });
    }

    @Override
    public final void onServiceAvailable(ActivityRecognitionService sensorService) {
        super.onServiceAvailable(sensorService);
        showActivity(sensorService.activityType, sensorService.confidence);
    }
}
