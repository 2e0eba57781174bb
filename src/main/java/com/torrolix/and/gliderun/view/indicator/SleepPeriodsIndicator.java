/*
 * Shows the clock times at which the loaded session's sleep started and ended, and opens the sleep
 * periods dialog on tap.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsSleepPeriodsFragment;

import java.util.Date;

public final class SleepPeriodsIndicator extends SessionAwareIndicator {

    @Override
    public final void onSessionLoaded(final SessionStats stats) {
        if (stats == null) {
            valueView.setText(R.string.general_dashes);
        } else {
            // Both timestamps are passed to Date as epoch milliseconds. If either one is zero or
            // negative, the period is unknown and dashes are shown instead of a half range.
            if (stats.sleepEnd > 0 && stats.sleepStart > 0) {
                valueView.setText(Html.fromHtml(TimeFormat.formatTime(new Date(stats.sleepStart)) + " - " + TimeFormat.formatTime(new Date(stats.sleepEnd))));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        }
    }

    @Override
    public final void refresh() {
        if (grid != null) {
            new ActivityStatsMetricsSleepPeriodsFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsSleepPeriodsFragment.TAG);
        }
    }

}
