package com.torrolix.and.gliderun.view.indicator;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ManagedSensor;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.Logs;

import java.util.Date;
import java.util.List;

/**
 * Shows when a manageable ManagedSensor was last seen, choosing the sensor with the greatest
 * getLastSeen. Availability is not checked here.
 */
public final class WearableSynchronizationIndicator extends SensorIndicatorBase {

    @Override
    public final void refreshValue() {
        try {
            List<TrackSensor> list = sensorBinder.service.sortedSensors();
            StringBuilder text = new StringBuilder();
            TrackSensor sensor2Show = null;
            sensorId = null;
            for (TrackSensor o : list) {
                // The comparison is strict, so on a tie the sensor earlier in sortedSensors order
                // is kept.
                if (o.isManageable() && o.sensorManager instanceof ManagedSensor
                        && (sensor2Show == null || ((ManagedSensor) sensor2Show.sensorManager).getLastActivityUpdate() < ((ManagedSensor) o.sensorManager).getLastActivityUpdate())) {
                    sensor2Show = o;
                }
            }

            if (sensor2Show != null) {
                if (sensorId == null) {
                    sensorId = sensor2Show.getId();
                }

                // getLastSeen is passed to new Date(long), so it is taken as epoch milliseconds.
                text.append(TimeFormat.formatTime(new Date(((ManagedSensor) sensor2Show.sensorManager).getLastActivityUpdate())));

                text.append(" <small><small><small>");
                text.append(sensor2Show.getSensorManagerName());
                text.append("</small></small></small>");
            }

            // If no sensor matched, the text stays empty and the search string is shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (text.length() > 0) {
                        valueView.setText(Html.fromHtml(text.toString()));
                    } else {
                        valueView.setText(R.string.general_search);
                    }
                }
            });
        } catch (Exception e) {
            Logs.logException(TAG, e);
            super.refreshValue();
        }
    }
}
