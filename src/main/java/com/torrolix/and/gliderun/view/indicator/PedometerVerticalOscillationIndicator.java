package com.torrolix.and.gliderun.view.indicator;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.util.DistanceUnit;

/**
 * Shows the vertical accuracy from sensor summaries. On attach it shows the last GPS accuracy, but
 * only if that fix is recent.
 */
public final class PedometerVerticalOscillationIndicator extends SensorListenerBase {

    @Override
    public final void onSummary(double altitude, long gpsTimestamp, long gpsElapsedMillis, int size, double verticalAccuracy, String source) {
        setValue(verticalAccuracy);
    }

    private void setValue(final double value) {
        // Posting to the main looper lets this be called from any thread while the view is still
        // updated on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Double.MIN_VALUE, the smallest positive double, marks "no value" and shows
                // dashes. Zero is still displayed.
                if (value != Double.MIN_VALUE) {
                    valueView.setText(Html.fromHtml(DistanceUnit.formatAuto(value)));
                } else {
                    valueView.setText(R.string.general_dashes);
                }
            }
        });
    }

    @Override
    public final void onServiceAvailable(final SensorService service) {
        super.onServiceAvailable(service);

        if (service == null) return;

        // A stale fix passes the sentinel, so dashes are shown instead of an old accuracy.
        boolean online = SensorService.isRecent(service.gpsTimestamp, service.recentWindowMs);
        setValue(online ? service.verticalOscillation : Double.MIN_VALUE);
    }
}
