/*
 * Shows the metrics' peakSpeed value passed through the automatic distance formatter with unit
 * flags set. Without live metrics it shows the disabled-tracking text. Totals are not consulted.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;

public final class PartnerDistanceIndicator extends IndicatorBase {

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            double maxSpeed = sessionMetrics.peakSpeed;
            valueView.setText(Html.fromHtml(com.torrolix.and.gliderun.util.DistanceUnit.formatDistanceAuto(maxSpeed, true, true)));
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }
}
