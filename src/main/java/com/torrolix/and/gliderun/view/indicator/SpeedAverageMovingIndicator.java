package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.SpeedUnit;

public final class SpeedAverageMovingIndicator extends IndicatorBase {
    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            // The dash check tests track time, while the pace is computed over moving time.
            if (sessionMetrics.getTrackTime() > 0) {
                // Pace here is total distance over moving time, not track time.
                valueView.setText(Html.fromHtml(SpeedUnit.formatSpeed(SessionMetrics.computePace(sessionMetrics.totalDistance(), sessionMetrics.getMovingTime()))));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }
}
