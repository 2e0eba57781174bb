/*
 * Shows weight from session data and opens the weight monitor dialog on refresh.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.gliderun.view.fragment.dialog.WeightMonitorDialogFragment;

public final class WeightIndicator extends IndicatorBase {
    @Override
    public final void updateValue(final SessionTotals stats, final SessionMetrics sessionTracker) {
        // With a live session, weight and equipment weight are both shown, joined by a small plus
        // sign. Active totals show weight alone. Absent or inactive totals fall through to the
        // tracking-disabled placeholder.
        if (sessionTracker != null) {
            double weight = sessionTracker.weight;
            double eqWeight = sessionTracker.equipmentWeight;
            valueView.setText(Html.fromHtml(
                    WeightFormat.formatWeight(weight, true, true, 0.0) + "<small><small>+</small></small>" + WeightFormat.formatWeight(eqWeight, true, true, 0.0)));
        } else if (stats != null && stats.active) {
            double weight2 = stats.weight;
            valueView.setText(Html.fromHtml(WeightFormat.formatWeight(weight2, true, true, 0.0)));
        } else {
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }

    @Override
    public final void refresh() {
        if (grid != null) {
            // The tag lookup avoids opening a second dialog while one is showing. Nothing happens
            // before onShow sets grid.
            if (grid.activity.getSupportFragmentManager().findFragmentByTag(WeightMonitorDialogFragment.logTag) == null) {
                new WeightMonitorDialogFragment().show(grid.activity.getSupportFragmentManager(), WeightMonitorDialogFragment.logTag);
            }
        }
    }
}
