/*
 * Base for indicators that follow one sensor. It registers as a SensorListener when the sensor
 * service binds, and both that moment and every sensor callback call refreshValue, which here only
 * resets the text to dashes on the main looper. refresh opens SensorActivity for sensorId when one
 * is set. Otherwise it opens the sensor discovery screen when the host activity is a
 * NavigationHost, and otherwise it falls back to the default refresh.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SensorActivity;
import com.torrolix.and.gliderun.SensorsDiscoveryActivity;
import com.torrolix.and.gliderun.domain.service.SensorListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.NavigationHost;

public abstract class SensorIndicatorBase extends ServiceIndicatorBase implements SensorListener{

    /**
     * Null until a subclass sets it; its value decides which screen refresh opens.
     */
    protected String sensorId;

    public final void onServiceAvailable(SensorService sensorService){
        sensorService.addSensorListener(this);
        refreshValue();
    }

    /**
     * Subclasses override this to show real values. Posting lets it be called from sensor
     * callbacks on any thread.
     */
    public void refreshValue(){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run(){
                valueView.setText(R.string.general_dashes);
            }
        });
    }

    public final void onServiceUnavailable(SensorService sensorService){
        sensorService.removeSensorListener(this);
    }

    @Override
    public final void onSensor(SensorService sensor){
        refreshValue();
    }

    public final void refresh(){
        super.refresh();

        refreshValue();

        if(sensorId != null){
            Intent intent = new Intent();
            intent.setClass(getViewContext(), SensorActivity.class);
            intent.putExtra("com.torrolix.and.gliderun.id", sensorId);
            getViewContext().startActivity(intent);
        }
        else if(grid != null && grid.activity instanceof NavigationHost){
            Intent intent = new Intent();
            intent.setClass(getViewContext(), SensorsDiscoveryActivity.class);
            getViewContext().startActivity(intent);
        }
        else{
            super.refresh();
        }
    }


}
