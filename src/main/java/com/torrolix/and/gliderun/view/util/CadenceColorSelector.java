/*
 * Colors a track point by its pedometer cadence. Above 150 gets the high color and below 100 gets
 * the low color. Values from 100 to 150 inclusive, or points with no cadence set, get the normal
 * color.
 */
package com.torrolix.and.gliderun.view.util;

import com.torrolix.and.gliderun.domain.entity.TrackPoint;

public final class CadenceColorSelector extends RangeColorSelector {
    public CadenceColorSelector(int colorMax, int colorMed, int colorMin) {
        super(colorMax, colorMed, colorMin);
    }

    @Override
    public final int colorFor(TrackPoint trackPoint) {
        if (trackPoint.isPedometerCadenceSet()) {
            if (trackPoint.pedometerCadence > 150.0) {
                return highColor;
            } else if (trackPoint.pedometerCadence < 100.0) {
                return lowColor;
            }
        }

        return normalColor;
    }

}
