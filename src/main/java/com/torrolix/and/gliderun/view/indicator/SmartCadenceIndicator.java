package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.RateUnit;

public final class SmartCadenceIndicator extends IndicatorBase {

    /**
     * On-foot sessions always show pedometer cadence, even when it is zero. Other sessions show
     * the first positive value among wheel, crank and pedometer cadence. The tag in brackets names
     * the source shown.
     */
    public static Spanned formatActivityPace(final SessionMetrics sessionMetrics, final SessionTotals sessionTotals, Context context) {
        if (sessionMetrics != null) {
            if (sessionMetrics.sessionType.onFoot) {
                // Cadence is truncated to an int, so 172.8 shows 172.
                return Html.fromHtml(RateUnit.formatWithUnit((int) sessionMetrics.pedometerCadence, RateUnit.bpm) + " <small><small>[Pe]</small></small>");
            } else if (sessionMetrics.wheelCadence > 0) {
                return Html.fromHtml(RateUnit.formatWithUnit((int) sessionMetrics.wheelCadence, RateUnit.rpm) + " <small><small>[Wh]</small></small>");
            } else if (sessionMetrics.crankCadence > 0) {
                return Html.fromHtml(RateUnit.formatWithUnit((int) sessionMetrics.crankCadence, RateUnit.rpm) + " <small><small>[Cr]</small></small>");
            } else if (sessionMetrics.pedometerCadence > 0) {
                return Html.fromHtml(RateUnit.formatWithUnit((int) sessionMetrics.pedometerCadence, RateUnit.bpm) + " <small><small>[Pe]</small></small>");
            } else {
                return Html.fromHtml(context.getString(R.string.general_dashes));
            }
        } else if (sessionTotals != null && sessionTotals.active) {
            return Html.fromHtml(RateUnit.formatWithUnit((int) sessionTotals.cadence, RateUnit.bpm) + " <small><small>[Pe]</small></small>");
        } else {
            // With no metrics and no active totals, the tracking-disabled message is shown.
            return disabledText(R.string.indicator_tracking_disabled, context);
        }
    }

    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        Context context = getViewContext();

        valueView.setText(formatActivityPace(sessionMetrics, sessionTotals, context));
    }
}
