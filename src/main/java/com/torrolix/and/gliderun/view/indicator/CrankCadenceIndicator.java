/*
 * Shows crank cadence in rpm only when live metrics hold a usable figure. It shows dashes when the
 * figure is not usable, and a tracking-disabled message when there are no metrics; session totals
 * are never read.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.RateUnit;

/**
 * Shows crank cadence in rpm.
 */
public final class CrankCadenceIndicator extends IndicatorBase {
    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (sessionMetrics == null) {
            this.valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        } else if (sessionMetrics.crankCadence >= 0.0d && sessionMetrics.crankCadence != Double.MIN_VALUE) {
            // Only zero or positive cadences other than Double.MIN_VALUE reach this line. The int
            // cast truncates, so 87.9 shows as 87 rpm.
            this.valueView.setText(Html.fromHtml(RateUnit.formatWithUnit((int) sessionMetrics.crankCadence, RateUnit.rpm)));
        } else {
            // Negative cadence and the Double.MIN_VALUE value land here.
            this.valueView.setText(R.string.general_dashes);
        }
    }
}
