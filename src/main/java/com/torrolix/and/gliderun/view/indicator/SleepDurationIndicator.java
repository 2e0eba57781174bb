/*
 * Shows the total sleep time of the loaded session and opens the sleep distribution dialog on tap.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsSleepDistributionFragment;

public final class SleepDurationIndicator extends SessionAwareIndicator {

    @Override
    public final void onSessionLoaded(final SessionStats stats) {
        if (stats == null) {
            valueView.setText(R.string.general_dashes);
        } else {
            // Light and deep sleep are summed in milliseconds: 7,200,000 plus 5,400,000 gives
            // 12,600,000, which is three and a half hours. A total of zero or less shows dashes,
            // as a missing session does.
            long sleepTime = stats.lightSleepTime + stats.deepSleepTime;

            if (sleepTime > 0) {
                valueView.setText(Html.fromHtml(TimeFormat.formatHmsFromMillis(sleepTime, false, true)));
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
