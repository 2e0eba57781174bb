/*
 * Shows the crank revolution count from live metrics as a plain number with no unit. A negative
 * count shows dashes, and null metrics show the tracking-disabled text.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;

/**
 * Shows the raw crank revolution count.
 */
public final class CrankRevolutionIndicator extends IndicatorBase {
    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (sessionMetrics == null) {
            this.valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        } else if (sessionMetrics.crankRevolutions >= 0) {
            // Zero counts as a valid count and shows as 0.
            this.valueView.setText(String.valueOf(sessionMetrics.crankRevolutions));
        } else {
            this.valueView.setText(R.string.general_dashes);
        }
    }
}
