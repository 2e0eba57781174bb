/*
 * Turns accelerometer readings into an activity intensity score from 0 to 100 and reports it to
 * the host. Once the service is activated, onSensorChanged pushes the squared acceleration
 * magnitude of each event into a shared sample window. A timer thread then reduces that window
 * every five seconds to one score and sends it only when it changes. Both threads lock on the
 * window, and the sampling flag makes the sensor callback skip events while a score is being
 * computed. doConnect must run before activate, because it looks up the sensor that activate
 * registers for.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.buffer.MovingMedian;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class ActivityIntensityService extends AbstractSensor implements SensorEventListener {
    public static final String TAG = ActivityIntensityService.class.getSimpleName();

    private Sensor sensor;
    private SensorManager sensorManager;

    /**
     * Set and cleared by the timer task around each computation, and while it is true
     * onSensorChanged drops incoming events.
     */
    boolean sampling;//Keeps track if sampling is already in progress

    /**
     * Shared by the sensor thread and the timer thread, so every access synchronizes on it. It is
     * created with a size of 100 and reset on activate, on stop and whenever fewer than three
     * samples exist.
     */
    MovingMedian sampleWindow;
    /**
     * Starts at -1, which is outside the reported 0 to 100 range, so the first computed intensity
     * is always sent.
     */
    int lastIntensity = -1;
    final float threshold = 0.8f;
    private Timer timer;

    public ActivityIntensityService(TrackSensor config, SensorHost listener, Context context) {
        super(config, listener);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sampleWindow = new MovingMedian(100);
    }

    @Override
    public void doConnect() {
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the state is left unchanged instead of being set to connected.
        if (sensor != null) {
            setState(SensorState.CONNECTED);
        }
    }

    @Override
    public void disconnect() {
        stop();
        updateWaitingState();
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.sensor_internal_activityintensity);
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
        sampleWindow.reset();
        // Depends on doConnect having stored the accelerometer in sensor.
        sensorManager.registerListener(ActivityIntensityService.this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        setState(SensorState.ACTIVE);
        setPolling(true);
    }

    private synchronized void setPolling(boolean status) {
        if (status) {
            // The null check stops repeated activate calls from starting a second timer.
            if (timer == null) {
                timer = new Timer();
                // The first run comes after five seconds and then one every five seconds, on the
                // Timer's own background thread.
                timer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                        sampling = true;

                        int intensity;
                        synchronized (sampleWindow) {
                            // Intensity is the spread between the 90th and 50th percentile of the samples
                            DescriptiveStatistics statistics = sampleWindow.toStatistics();
                            // When getN() is below 3, the window is cleared and 0 is reported.
                            if (statistics.getN() < 3) {
                                sampleWindow.reset();
                                intensity = 0;
                            } else {
                                double p50 = statistics.getPercentile(50);
                                double p90 = statistics.getPercentile(90);
                                double value = p90 - p50;
                                // For example, p90 = 12.7 and p50 = 10.2 give 2.5, which the int
                                // cast truncates to 2, and any spread above 100 is capped at 100.
                                intensity = (int) Math.max(0, Math.min(100, Math.abs(value)));
                            }
                        }
                        // Sends a report only on a change, so a steady activity level produces no
                        // repeated messages.
                        if (lastIntensity != intensity) {
                            lastIntensity = intensity;
                            listener.onMessage(intensity, config.getId());
                        }
                        sampling = false;
                    }
                }, 5000, 5000);
            }
        } else {
            if (timer != null) {
                // cancel ends future runs and purge drops the cancelled task. Clearing the field
                // lets the next activate create a fresh timer.
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }


    @Override
    public void stop() {
        setPolling(false);
        sampleWindow.reset();
        // Unregisters this listener after the timer is gone, so no new samples arrive in the
        // freshly reset window.
        sensorManager.unregisterListener(ActivityIntensityService.this);
        connectIfActive();
    }

    @Override
    public SensorState initialState() {
        return SensorState.DISCONNECTED;
    }

    @Override
    public String getSensorName() {
        return "InternalActivityIntensity";
    }

    @Override
    public int getUpdateIntervalMillis() {
        return 1500;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (sampling || event == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        double x = event.values[0];
        double y = event.values[1];
        double z = event.values[2];

        // Squared magnitude of the acceleration
        double intensity = x * x + y * y + z * z;
        synchronized (sampleWindow) {
            sampleWindow.add(intensity);
            sampleWindow.toStatistics();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public boolean supportsDistance() {
        return true;
    }
}
