/*
 * Shows the cadence-derived speed from live session metrics in the configured speed unit. The
 * Double.MIN_VALUE marker shows dashes, and missing metrics show the disabled-tracking text.
 * Totals are ignored.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;

public final class PedometerSpeedIndicator extends IndicatorBase {

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            double v = sessionMetrics.cadenceSpeed;
            // Matched exactly against Double.MIN_VALUE, so a zero speed is still formatted.
            if (v != Double.MIN_VALUE) {
                valueView.setText(Html.fromHtml(com.torrolix.and.gliderun.util.SpeedUnit.formatSpeed(v)));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }
}
