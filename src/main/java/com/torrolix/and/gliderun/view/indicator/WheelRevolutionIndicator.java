/*
 * Shows the session's wheel revolution count as a bare number with no unit, or a placeholder when
 * there is no count or tracking is off.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;

public final class WheelRevolutionIndicator extends IndicatorBase{

    @Override
    public final void updateValue(final SessionTotals totals, final SessionMetrics metrics){
        if(metrics != null){
            long value = metrics.wheelRevolutions;
            // Negative counts show dashes, and zero shows as "0". Null metrics give the disabled
            // text, not dashes.
            if(value >= 0){
                // The whole long is printed without grouping: 12345 revolutions show as "12345".
                valueView.setText(String.valueOf(value));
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
