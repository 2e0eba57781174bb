/*
 * Shows the sensor step total, and remembers a session id so that a tap can open SensorActivity
 * for it. Summaries update the id and the text. Service availability sets an initial id and text.
 * refresh uses the stored id, or defers to the base class when none is known.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SensorActivity;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.util.AppUtils;

public final class PedometerSensorStepsIndicator extends SensorListenerBase {

    /**
     * Volatile because onSummary may write it on a callback thread, the posted runnable writes it
     * on the main thread, and refresh reads it.
     */
    volatile String sessionId;

    @Override
    public final void onSummary(double value, final long delta, final long total, int count, double max, String id) {
        // A null id keeps the previously stored session rather than clearing it.
        if (id != null) {
            this.sessionId = id;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A negative total shows dashes. In a debuggable build the delta is appended in
                // small text, so a total of 5230 with a delta of 12 renders as 5230(+12).
                if (total >= 0) {
                    if (AppUtils.isDebuggable()) {
                        valueView.setText(Html.fromHtml(total + "<small><small>(+" + delta + ")</small></small>"));
                    } else {
                        valueView.setText(Html.fromHtml(String.valueOf(total)));
                    }
                } else {
                    valueView.setText(R.string.general_dashes);
                }
            }
        });
    }

    @Override
    public final void onServiceAvailable(final SensorService sensorService) {
        super.onServiceAvailable(sensorService);

        // Show initial value
        if (sensorService == null) {
            return;
        }
        // The initial id and text are set together on the main thread. The id comes from
        // sensorName and the text from heartRateTimestamp.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sessionId = sensorService.sensorName;
                valueView.setText(String.valueOf(sensorService.heartRateTimestamp));
            }
        });
    }

    @Override
    public final void refresh() {
        // With a known id, refresh launches SensorActivity with the id under the extra key
        // "com.torrolix.and.gliderun.id". Otherwise the base class's refresh runs.
        if (sessionId != null) {
            Intent intent = new Intent();
            intent.setClass(getViewContext(), SensorActivity.class);
            intent.putExtra("com.torrolix.and.gliderun.id", sessionId);
            getViewContext().startActivity(intent);
        } else {
            super.refresh();
        }
    }
}
