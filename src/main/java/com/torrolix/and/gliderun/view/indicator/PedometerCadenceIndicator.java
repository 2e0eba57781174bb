/*
 * Shows pedometer cadence from sensor summaries. A value is displayed when the service first
 * becomes available and again on each summary callback. Both paths share showValue, which does its
 * view work on the main thread.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.util.RateUnit;

public final class PedometerCadenceIndicator extends SensorListenerBase {

    @Override
    public final void onSummary(double value, final long delta, final long total, int count, double average, String id) {
        showValue(value);
    }

    /**
     * A new main-looper Handler is posted to for each value, so summary callbacks arriving on any
     * thread only touch the view from the main thread.
     */
    private void showValue(final double value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (value != Double.MIN_VALUE) {
                    // The cast truncates toward zero, so a cadence of 172.8 is shown as 172 in the
                    // default rate unit.
                    valueView.setText(Html.fromHtml(RateUnit.formatWithUnit((int) value, RateUnit.defaultUnit())));
                } else {
                    valueView.setText(R.string.general_dashes);
                }
            }
        });
    }

    @Override
    public final void onServiceAvailable(SensorService sensorService) {
        // The base class handles the service first. A null service then skips the initial value
        // and keeps the current text.
        super.onServiceAvailable(sensorService);

        // Show initial value
        if (sensorService == null) {
            return;
        }
        showValue(sensorService.getPedometerCadence());
    }
}
