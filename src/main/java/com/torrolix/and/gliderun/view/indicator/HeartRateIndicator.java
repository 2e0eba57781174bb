package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.HeartRateUnit;

/**
 * Shows a fixed click label above a value.
 */
public final class HeartRateIndicator extends BaseIndicatorView {
    @Override
    public final void showDashes(TextView valueView) {
        valueView.setText(R.string.general_click);
    }

    @Override
    public final void showValue2(int i) {
        // The value is formatted as a heart rate with its unit.
        this.valueView.setText(Html.fromHtml(HeartRateUnit.formatWithUnit(i, true, true, null)));
    }
}
