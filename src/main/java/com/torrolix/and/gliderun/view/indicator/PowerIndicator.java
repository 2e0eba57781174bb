package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.PowerUnit;

/**
 * Shows sessionMetrics.power formatted in watts. Missing metrics show the tracking-disabled
 * message.
 */
public final class PowerIndicator extends IndicatorBase {

    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        if (sessionMetrics == null) {
            valueView.setText(R.string.indicator_tracking_disabled);
        } else {
            double value = sessionMetrics.power;

            // Zero is shown as a reading. Only negative values show dashes.
            if (value >= 0) {
                valueView.setText(Html.fromHtml(PowerUnit.formatWatts(value)));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        }
    }
}
