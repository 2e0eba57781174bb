/*
 * Forwards readings from the platform heart-rate sensor to the host. doConnect looks the sensor
 * up, activate registers this class as its listener, and each reading goes out through onStatus
 * until stop unregisters it.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;

public class HeartRateSensorService extends AbstractSensor implements SensorEventListener {
    public static final String TAG = HeartRateSensorService.class.getSimpleName();

    private Sensor heartRateSensor;
    private SensorManager sensorManager;

    public HeartRateSensorService(TrackSensor config, SensorHost listener, Context context) {
        super(config, listener);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void doConnect() {
        // TYPE_HEART_RATE exists only from API level 20 (KITKAT_WATCH). On older devices, or when
        // no such sensor exists, the state is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            if (heartRateSensor != null) {
                setState(SensorState.CONNECTED);
            }
        }
    }

    @Override
    public void disconnect() {
        // Disconnecting is handled the same way as stopping.
        stop();
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.sensor_internal_heart_rate);
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.INT;
    }

    @Override
    public boolean isRunnable() {
        return false;
    }

    @Override
    public void activate() {
        // Depends on doConnect having found the sensor, which is stored in heartRateSensor.
        sensorManager.registerListener(HeartRateSensorService.this, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
        setState(SensorState.ACTIVE);

    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(HeartRateSensorService.this);
        // Unregistering removes this listener from every sensor it was registered with.
        connectIfActive();
    }

    @Override
    public boolean supportsPower() {
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0] holds beats per minute as a float, and the cast truncates it, so 72.9 becomes
        // 72.
        int hr = (int) sensorEvent.values[0];
        // Every event is forwarded, even when the value repeats.
        listener.onStatus(hr, config.getId());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public String getSensorName() {
        return "InternalHeartRate";
    }

    @Override
    public int getUpdateIntervalMillis() {
        return 1500;
    }
}
