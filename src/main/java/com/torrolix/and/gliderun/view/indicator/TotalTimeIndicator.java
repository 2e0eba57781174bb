package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityPeriodsFragment;

public final class TotalTimeIndicator extends IndicatorBase {

    /**
     * With metrics, the track time is shown. Without metrics, a time is built from the totals, and
     * with neither the tracking-disabled message is shown.
     */
    public static Spanned formatActivityPeriods(final SessionMetrics sessionMetrics, final SessionTotals session, Context context) {
        if (sessionMetrics != null) {
            return Html.fromHtml(TimeFormat.formatDurationFromMillis(sessionMetrics.getTrackTime(), false, true));
        } else if (session != null) {
            // sampleCount is added as milliseconds to the time elapsed since startDate. For
            // example, 500 and a start 60 s ago give 60,500 ms. With no start date, sampleCount
            // alone is used.
            long timeTotal = session.sampleCount + (session.startDate != null ? System.currentTimeMillis() - session.startDate.getTime() : 0);
            return Html.fromHtml(TimeFormat.formatDurationFromMillis(timeTotal, false, true));
        } else {
            return disabledText(R.string.indicator_tracking_disabled, context);
        }
    }

    @Override
    public final void updateValue(final SessionTotals sessionTotals, final SessionMetrics sessionMetrics) {
        Context context = getViewContext();

        valueView.setText(formatActivityPeriods(sessionMetrics, sessionTotals, context));
    }

    @Override
    public final void refresh() {
        // When locked is set, refresh does nothing and no dialog opens.
        if (locked) return;

        if (grid != null) {
            new ActivityStatsMetricsActivityPeriodsFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsActivityPeriodsFragment.TAG);
        }
    }
}
