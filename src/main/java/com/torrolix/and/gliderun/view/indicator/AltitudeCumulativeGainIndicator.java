/*
 * Shows total ascent, formatted by DistanceUnit.formatDistanceAuto. It prefers the live session
 * metrics over the session totals and falls back to the tracking-disabled placeholder when both
 * are null.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.DistanceUnit;

public final class AltitudeCumulativeGainIndicator extends IndicatorBase{

    @Override
    public final void updateValue(final SessionTotals stats, final SessionMetrics sessionTracker){
        // Unlike the intensity and weight indicators, totals do not need to be active here; any
        // non-null totals are used.
        valueView.setText(
                sessionTracker != null
                        ? Html.fromHtml(DistanceUnit.formatDistanceAuto(sessionTracker.totalAscent, true, true)) :
                        stats != null ? Html.fromHtml(DistanceUnit.formatDistanceAuto(stats.totalAscent, true, true))
                                : disabledText(R.string.indicator_tracking_disabled, getViewContext())
        );
    }

}
