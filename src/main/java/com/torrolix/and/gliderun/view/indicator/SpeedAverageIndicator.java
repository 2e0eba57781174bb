package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.SpeedUnit;

/**
 * Shows the pace over total distance and track time, formatted through formatSpeed.
 */
public final class SpeedAverageIndicator extends IndicatorBase {
    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            long trackTime = sessionMetrics.getTrackTime();

            // A track time of zero or less shows dashes, so computePace is never given a zero
            // time.
            if (trackTime > 0) {
                valueView.setText(Html.fromHtml(SpeedUnit.formatSpeed(SessionMetrics.computePace(sessionMetrics.totalDistance(), trackTime))));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }
}
