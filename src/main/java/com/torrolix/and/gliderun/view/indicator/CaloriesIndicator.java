/*
 * Shows total calories burned, taking the value from live session metrics first, then from session
 * totals, and otherwise showing a tracking-disabled text. refresh opens the calories dialog only
 * when the indicator is not locked and a grid is present.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityCaloriesFragment;

public final class CaloriesIndicator extends IndicatorBase {
    @Override
    public final void refresh() {
        if (!this.locked && this.grid != null) {
            new ActivityStatsMetricsActivityCaloriesFragment().show(this.grid.activity.getSupportFragmentManager(), ActivityStatsMetricsActivityCaloriesFragment.TAG);
        }
    }

    @Override
    public final void updateValue(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        Context context = getViewContext();
        // Metrics win over totals when both exist. If both are null, the disabled text for the
        // indicator_tracking_disabled string is shown in place of an energy value.
        this.valueView.setText(sessionMetrics != null ? Html.fromHtml(EnergyUnit.format(sessionMetrics.totalCalories(), true, true, null)) : sessionTotals != null ? Html.fromHtml(EnergyUnit.format(sessionTotals.calories, true, true, null)) : disabledText(R.string.indicator_tracking_disabled, context));
    }
}
