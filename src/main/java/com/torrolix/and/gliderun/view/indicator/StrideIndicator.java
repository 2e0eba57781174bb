package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.DistanceUnit;

public final class StrideIndicator extends IndicatorBase {

    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        // On-foot sessions show the stride length from the metrics. Other sessions show the total
        // distance, or dashes when there are no totals.
        if (sessionMetrics != null && sessionMetrics.sessionType.onFoot) {
            valueView.setText(Html.fromHtml(DistanceUnit.formatAuto(sessionMetrics.getStrideLength())));
        } else {
            if (sessionTotals != null) {
                valueView.setText(Html.fromHtml(DistanceUnit.formatAuto(sessionTotals.distance)));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        }
    }

}
