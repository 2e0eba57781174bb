/*
 * Shows an intensity percentage. It takes the value from the live session metrics when present,
 * otherwise from active session totals, and otherwise shows the tracking-disabled placeholder.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.TextFormat;

public final class ActivityIntensityIndicator extends IndicatorBase{

    @Override
    public final void updateValue(final SessionTotals stats, final SessionMetrics sessionTracker){
        // Metrics win over totals, and negative values clamp to 0. For example, with no metrics
        // and active totals of lapCount 3, percent -1 and zeroStepCount 5, the numbers shown are 3
        // and then 5 in small parentheses.
        valueView.setText(
                sessionTracker != null
                        ? Html.fromHtml(TextFormat.formatWithUnitSymbol((sessionTracker.percent > 0) ? sessionTracker.percent : 0, "%")) :
                        stats != null && stats.active ? Html.fromHtml((stats.lapCount > 0 ? stats.lapCount : 0)
                                + TextFormat.wrapUnit("%", true, true, true)
                                + " <small>("
                                + Math.max(0, Math.max(stats.percent, stats.zeroStepCount))
                                + TextFormat.wrapUnit("%", true, true, true)
                                + ")</small>")
                                : disabledText(R.string.indicator_tracking_disabled, getViewContext())
        );
    }

}
