/*
 * Indicator whose refresh opens the grid's profile dialog for its own slot in the grid and then
 * runs the base refresh. onCreateView and onShow only delegate to the base class. showDashes has
 * an empty body, so nothing is written to the value view through it.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.gliderun.view.IndicatorGrid;

public final class ActivityStatsIndicator extends ActionIndicatorBase {
    @Override
    public final void refresh() {
        // Without a grid the dialog is skipped, but the base refresh still runs.
        if (this.grid != null) {
            this.grid.showProfileDialog(this.grid.indexOf(this));
        }
        super.refresh();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, Bundle bundle, Context context) {
        View onCreateView = super.onCreateView(layoutInflater, bundle, context);
        return onCreateView;
    }

    @Override
    public final void onShow(IndicatorGrid indicatorGrid) {
        super.onShow(indicatorGrid);
    }

    @Override
    public final void showDashes(TextView valueView) {
    }
}
