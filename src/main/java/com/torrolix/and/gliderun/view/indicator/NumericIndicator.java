/*
 * Base for indicators fed by coordinate updates. It registers as a CoordinateListener when the
 * sensor service binds and deregisters when it unbinds. refresh opens a CompassFragment once grid
 * has been set by onShow.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;
import android.text.Spanned;

import com.torrolix.and.gliderun.domain.service.CoordinateListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.view.fragment.CompassFragment;

public abstract class NumericIndicator extends ServiceIndicatorBase implements CoordinateListener{

    public final void onServiceAvailable(SensorService sensorService){
        sensorService.addCoordinateListener(this);
    }

    public final void onServiceUnavailable(SensorService sensorService){
        sensorService.removeCoordinateListener(this);
    }

    @Override
    public void refresh(){
        if(grid != null){
            new CompassFragment().show(grid.activity.getSupportFragmentManager(), CompassFragment.TAG);
        }
    }

    /**
     * Parses the TextFormat.formatWithUnit output for value with the rad unit as HTML. The value
     * is used as given, with no unit conversion.
     */
    public static Spanned formatRadians(double value){
        return Html.fromHtml(TextFormat.formatWithUnit(value, 2, 0, "rad"));
    }
}
