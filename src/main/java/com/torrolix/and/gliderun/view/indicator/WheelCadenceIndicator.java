package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.RateUnit;

public final class WheelCadenceIndicator extends IndicatorBase{

    @Override
    public final void updateValue(final SessionTotals totals, final SessionMetrics metrics){
        if(metrics != null){
            double value = metrics.wheelCadence;
            // Double.MIN_VALUE is the smallest positive double, so it passes the >= 0 test and
            // needs its own check as the no-reading marker. The int cast truncates: 89.7 shows as
            // 89 rpm.
            if(value >= 0 && value != Double.MIN_VALUE){
                valueView.setText(Html.fromHtml(RateUnit.formatWithUnit((int) value, RateUnit.rpm)));
            }
            else{
                valueView.setText(R.string.general_dashes);
            }
        }
        else{
            valueView.setText(disabledText(R.string.indicator_tracking_disabled, getViewContext()));
        }
    }

}
