/*
 * Shows ground contact time as a millisecond duration. The first value comes from the sensor
 * service when it becomes available, and later values come from summary callbacks.
 * Integer.MIN_VALUE marks a missing value and is shown as dashes. All view updates are posted to
 * the main thread.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.util.TimeFormat;

public final class PedometerGroundContactTimeIndicator extends SensorListenerBase {

    @Override
    public final void onSummary(double average, long movingTime, long totalTime, int count, double max, String sessionId) {
        // The count argument is what gets displayed; the average, times, max and session id are
        // ignored.
        showDuration(count);
    }

    /**
     * Posting through a main-looper Handler lets callbacks from any thread update the view.
     */
    private void showDuration(final int value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (value != Integer.MIN_VALUE) {
                    valueView.setText(Html.fromHtml(TimeFormat.formatDuration(value, TimeFormat.millis)));
                } else {
                    valueView.setText(R.string.general_dashes);
                }
            }
        });
    }

    @Override
    public final void onServiceAvailable(SensorService sensorService) {
        // The base class sees the service first. A null service leaves the current text as it is.
        super.onServiceAvailable(sensorService);

        // Show initial value
        if (sensorService == null) {
            return;
        }
        int value;
        // A timestamp that isRecent rejects against recentWindowMs shows dashes instead of the
        // stored value.
        if (!SensorService.isRecent(sensorService.gpsTimestamp, sensorService.recentWindowMs)) {
            value = Integer.MIN_VALUE;
        } else {
            value = sensorService.groundContactTime;
        }
        showDuration(value);
    }

}
