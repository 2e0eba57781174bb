/*
 * Shows wheel speed from the live session metrics, or the tracking-disabled placeholder when there
 * is no session; totals are ignored.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.SpeedUnit;

public final class WheelSpeedIndicator extends IndicatorBase{

    @Override
    public final void updateValue(final SessionTotals totals, final SessionMetrics metrics){
        if(metrics != null){
            double speed = metrics.wheelSpeed;
            // Double.MIN_VALUE is the smallest positive double. A speed exactly equal to it shows
            // dashes instead of a formatted value.
            if(speed != Double.MIN_VALUE){
                valueView.setText(Html.fromHtml(SpeedUnit.formatSpeed(speed)));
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
