/*
 * Shows the session's speed through the default speed formatter while live metrics exist. When
 * metrics exist but carry no value it shows dashes. Without metrics it shows disabled-tracking
 * text. Totals are ignored.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;

public final class PaceIndicator extends IndicatorBase {

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            double v = sessionMetrics.getSpeed();
            // Double.MIN_VALUE acts as the "no reading" marker and is matched exactly. Any other
            // value, including zero, is formatted.
            if (v != Double.MIN_VALUE) {
                valueView.setText(Html.fromHtml(com.torrolix.and.gliderun.util.SpeedUnit.formatDefaultSpeed(v)));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }
}
