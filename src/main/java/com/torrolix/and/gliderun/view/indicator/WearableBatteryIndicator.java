package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCount;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.view.widget.StackedBarView;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.List;

/**
 * Lists each available SensorCount sensor as a value with a "%" unit followed by the sensor name,
 * and draws the first such sensor's value as a single bar.
 */
public final class WearableBatteryIndicator extends SensorIndicatorBase{

    private ViewGroup plotContainer;
    private StackedBarView barView;
    private int firstValue;

    @Override
    public final void refreshValue(){
        try{
            List<TrackSensor> list = sensorBinder.service.sortedSensors();
            StringBuilder text = new StringBuilder();
            // sensorId and firstValue are cleared on every pass, so a sensor that is no longer
            // available does not keep its id or its bar. The first match in sortedSensors order
            // wins.
            sensorId = null;
            firstValue = 0;
            for(TrackSensor o : list){
                if(o.isManageable() && o.sensorManager instanceof SensorCount && o.sensorManager.isAvailable()){
                    SensorCount sensorManager = (SensorCount) o.sensorManager;
                    if(sensorId == null){
                        sensorId = o.getId();
                        firstValue = sensorManager.getBatteryLevel();
                    }

                    text.append(ViewUtils.formatNumber(sensorManager.getBatteryLevel()));
                    text.append(TextFormat.wrapUnit("%", true, true, false));
                    text.append(" ");
                    text.append("<small><small><small>");
                    text.append(o.getSensorManagerName());
                    text.append("</small></small></small> ");
                }
            }

            // The text is built on the calling thread. The views are touched only inside this
            // main-looper post.
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                public void run(){
                    barView.clearSegments();
                    // The total is fixed at 100, so firstValue is read as a percentage: a value of
                    // 40 fills 40% of the bar.
                    barView.total = 100.0;
                    int color = getViewContext().getResources().getColor(getColorResId());
                    barView.addSegment(firstValue, ViewUtils.darken(color, 0.2f));
                    barView.invalidate();
                    // Empty text means no sensor qualified. The search string is shown, and the
                    // bar is still redrawn with firstValue 0.
                    if(text.length() > 0){
                        valueView.setText(Html.fromHtml(text.toString()));
                    }
                    else{
                        valueView.setText(R.string.general_search);
                    }
                }
            });
        }
        catch(Exception e){
            // On any failure, the base refreshValue posts dashes instead.
            Logs.logException(TAG, e);
            super.refreshValue();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, Context container){
        View rootView = super.onCreateView(inflater, savedInstanceState, container);

        plotContainer = (ViewGroup) rootView.findViewById(R.id.indicator_value_plot);
        // The bar from an earlier call is removed before a new one is added, so the container
        // never holds two bars.
        if(barView != null){
            plotContainer.removeView(barView);
        }
        barView = new StackedBarView(getViewContext());
        int color = getViewContext().getResources().getColor(getColorResId());
        barView.backgroundColor = color;
        plotContainer.addView(barView);
        return rootView;
    }

    @Override
    public final int getLayoutResId(){
        return R.layout.view_indicator_generic_single_value_progress_plot;
    }

}
