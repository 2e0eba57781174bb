/*
 * An action tile that starts the purchase flow. Its label reads purchase_now instead of dashes,
 * and both a tap through refresh and any showValue call go to the hosting activity's
 * startPurchase.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.NavigationHost;

public final class PurchasePromptIndicator extends ActionIndicatorBase {
    @Override
    public final int getColorResId() {
        return R.color.yellow_700;
    }

    @Override
    public final int getLabelResId() {
        return R.string.purchase_do;
    }

    @Override
    public final void showDashes(final TextView actionLabelView) {
        actionLabelView.setText(R.string.purchase_now);
    }

    @Override
    public final int getIconResId() {
        return R.drawable.ic_fa_heart;
    }

    @Override
    public final void onShow(final IndicatorGrid grid) {
        super.onShow(grid);
    }

    @Override
    public final void refresh() {
        // The host activity must implement NavigationHost, or the cast throws ClassCastException.
        // Without a grid nothing happens.
        if (grid != null) {
            ((NavigationHost) grid.activity).startPurchase();
        }
    }

    @Override
    public final void showValue(final int valueResId) {
        refresh();
    }
}
