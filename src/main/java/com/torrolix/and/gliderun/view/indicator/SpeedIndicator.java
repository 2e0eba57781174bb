/*
 * Shows the current speed from session metrics, formatted by SpeedUnit, with placeholders when no
 * reading exists.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.SpeedUnit;

public final class SpeedIndicator extends IndicatorBase {
    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        // Null metrics mean tracking is off and show the disabled text. A speed of
        // Double.MIN_VALUE is the no-reading sentinel and shows dashes.
        if (sessionMetrics != null) {
            double speed = sessionMetrics.getSpeed();
            if (speed != Double.MIN_VALUE) {
                valueView.setText(Html.fromHtml(SpeedUnit.formatSpeed(speed)));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }
}
