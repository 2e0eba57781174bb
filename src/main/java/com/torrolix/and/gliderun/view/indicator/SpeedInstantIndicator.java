/*
 * Shows the instant location speed from the session metrics, formatted through formatSpeed and
 * rendered as HTML. The totals argument is never read.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.SpeedUnit;

public final class SpeedInstantIndicator extends IndicatorBase {
    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            // Double.MIN_VALUE marks "no speed" and shows dashes. Missing metrics show the
            // tracking-disabled message.
            double speed = sessionMetrics.locationSpeed();
            // Any speed other than the sentinel is formatted, including zero or a negative value.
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
