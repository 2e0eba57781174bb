package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsSleepDistributionFragment;

public final class SleepEfficiencyIndicator extends SessionAwareIndicator {

    @Override
    public final void onSessionLoaded(final SessionStats stats) {
        if (stats == null) {
            valueView.setText(R.string.general_dashes);
        } else {
            // Light plus deep sleep is the base. A base of zero or less shows dashes, which also
            // avoids dividing by zero.
            long sleepTime = stats.lightSleepTime + stats.deepSleepTime;
            if (sleepTime > 0) {
                // Percent of sleep without movement, with integer truncation. For example, 30 min
                // of movement in 240 min of sleep gives 100 - 12 = 88%.
                int value = 100 - (int) (stats.sleepMovementTime * 100 / sleepTime);
                valueView.setText(Html.fromHtml(TextFormat.formatWithUnitSymbol(value, "%")));
            } else {
                valueView.setText(R.string.general_dashes);
            }
        }
    }

    @Override
    public final void refresh() {
        if (grid != null) {
            new ActivityStatsMetricsSleepDistributionFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsSleepDistributionFragment.logTag);
        }
    }
}
