/*
 * Shows the smoothed grade from live metrics as a percentage, or the tracking-disabled text when
 * there are no metrics; session totals are never used.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.TextFormat;

/**
 * Shows the smoothed grade as a percent.
 */
public final class GradePercentageIndicator extends IndicatorBase {
    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (sessionMetrics != null) {
            // The grade is a fraction, so 0.053 shows as 5.3%.
            this.valueView.setText(Html.fromHtml(TextFormat.formatWithUnit(sessionMetrics.smoothedGrade * 100.0d, 1, 0, "%")));
        } else {
            // There is no dashes case here as in the cadence indicators, so any smoothedGrade
            // value, negative ones included, is formatted whenever metrics exist.
            this.valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }
}
