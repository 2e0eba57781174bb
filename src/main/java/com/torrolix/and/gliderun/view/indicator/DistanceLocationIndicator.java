/*
 * Shows a distance, in a unit chosen automatically, from live metrics first and then from session
 * totals, falling back to the tracking-disabled message.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.DistanceUnit;

/**
 * Shows distance, preferring live metrics.
 */
public final class DistanceLocationIndicator extends IndicatorBase {
    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            this.valueView.setText(Html.fromHtml(DistanceUnit.formatDistanceAuto(sessionMetrics.distance, true, true)));
        } else if (sessionTotals == null || !sessionTotals.active) {
            // Reached when metrics are null and totals are either missing or not active, so a
            // distance in inactive totals is never displayed.
            this.valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        } else {
            // Only active totals get here. For example, null metrics with an active session show
            // the totals' distance.
            this.valueView.setText(Html.fromHtml(DistanceUnit.formatDistanceAuto(sessionTotals.distance, true, true)));
        }
    }
}
