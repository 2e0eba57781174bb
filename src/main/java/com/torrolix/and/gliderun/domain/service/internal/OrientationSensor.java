/*
 * Turns accelerometer and magnetometer readings into azimuth, pitch and roll in radians and passes
 * them to the host listener once any axis moves more than 0.02 rad. doConnect looks up the two
 * hardware sensors and sets CONNECTED, or NO if either is missing. activate registers for events,
 * and stop unregisters and drops from ACTIVE back to CONNECTED. Until a magnetometer reading
 * exists, pitch and roll come from low-pass filtered gravity and azimuth is zero. Static helpers
 * turn headings in degrees into 16-point compass labels and adjust readings for display rotation.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;

import java.util.concurrent.atomic.AtomicBoolean;

public class OrientationSensor extends AbstractSensor implements SensorEventListener {
    public static String[] COMPASS_POINTS = new String[]{"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    /**
     * With 16 points this is 360 / 32, which integer division cuts from 11.25 to 11. That is half
     * a sector, used to centre each label on its heading.
     */
    public static int SECTOR_DEGREES = 360 / (COMPASS_POINTS.length * 2);
    private static final String TAG = OrientationSensor.class.getSimpleName();
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private float[] gravity;
    private float smoothingFactor = 0.5f;
    private AtomicBoolean listening = new AtomicBoolean(false);

    private float[] accelerometerValues;
    private float[] magnetometerValues;
    private float[] orientationValues = new float[3];
    private double lastAzimuth;
    private double lastPitch;
    private double lastRoll;

    public static String toCompassPoint(final double degrees) {
        // Adding 360 keeps inputs down to -360 non-negative, and the half-sector shifts the
        // boundaries. Worked examples: 350 gives (350 + 360 + 11) % 360 = 1, index (16 × 1) / 360
        // = 0, which is "N". 90 gives 101, and 1616 / 360 = 4, which is "E".
        double normalizedDegrees = (degrees + 360 + SECTOR_DEGREES) % 360;
        return COMPASS_POINTS[(int) (COMPASS_POINTS.length * normalizedDegrees) / 360];
    }

    public static double getAxisValue(final double pitch, final double roll, final int rotation) {
        double axisValue;
        // Landscape rotations use negated roll and portrait rotations use negated pitch. Unknown
        // rotation values fall back to negated pitch.
        switch (rotation) {
            case Surface.ROTATION_90:
                axisValue = -roll;
                break;
            case Surface.ROTATION_180:
                axisValue = -pitch;
                break;
            case Surface.ROTATION_270:
                axisValue = -roll;
                break;
            case Surface.ROTATION_0:
            default:
                axisValue = -pitch;
                break;
        }

        return axisValue;
    }

    public static double radiansToDegrees(final double radians) {

        return Math.toDegrees(radians);
    }

    public static double rotateAzimuth(final double azimuth, final int rotation) {
        double normalizedAzimuth;
        // The azimuth is in degrees and gets the screen rotation offset added. For example, -30 at
        // ROTATION_90 gives (-30 + 450) % 360 = 60.
        switch (rotation) {
            case Surface.ROTATION_90:
                normalizedAzimuth = (azimuth + 360 + 90) % 360;
                break;
            case Surface.ROTATION_180:
                normalizedAzimuth = (azimuth + 360 + 180) % 360;
                break;
            case Surface.ROTATION_270:
                normalizedAzimuth = (azimuth + 360 + 270) % 360;
                break;
            case Surface.ROTATION_0:
            default:
                normalizedAzimuth = (azimuth + 360) % 360;
                break;
        }

        return normalizedAzimuth;
    }

    public OrientationSensor(final TrackSensor config, final SensorHost listener, final Context context) {
        super(config, listener);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public final void doConnect() {

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Gravity starts at zero, so with a smoothing factor of 0.5 the first filtered value is
        // half the reading. For example, Z = 9.8 gives 4.9, then 7.35, and so on up towards the
        // true value.
        gravity = new float[3];
        gravity[0] = 0.0F;
        gravity[1] = 0.0F;
        gravity[2] = 0.0F;

        if ((accelerometer != null) && (magnetometer != null)) {
            setState(SensorState.CONNECTED);
        } else {
            setState(SensorState.NO);
        }
    }

    @Override
    public final String getDisplayName(final Context context) {
        return context.getString(R.string.sensor_internal_orientation);
    }

    @Override
    public final String getSensorName() {
        return "InternalOrientation";
    }

    @Override
    public final int getPriority() {
        return 500;
    }

    @Override
    public final ConnectionType getConnectionType() {
        return ConnectionType.INT;
    }

    @Override
    public final boolean isRunnable() {
        return false;
    }

    @Override
    public final boolean supportsCalories() {
        return true;
    }

    // Notifies the listener only when some axis moved by more than 0.02 rad.
    private void publishOrientationIfChanged() {
        // lastAzimuth, lastPitch and lastRoll start at 0, so the first reading published is any
        // orientation more than 0.02 rad from flat.
        boolean changed = Math.abs(orientationValues[0] - lastAzimuth) > 0.02;
        changed = changed || Math.abs(orientationValues[1] - lastPitch) > 0.02;
        changed = changed || Math.abs(orientationValues[2] - lastRoll) > 0.02;
        if (changed) {
            lastAzimuth = orientationValues[0];
            lastPitch = orientationValues[1];
            lastRoll = orientationValues[2];
            config.getId();
            listener.onCoordinates(lastAzimuth, lastPitch, lastRoll);
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (accelerometerValues == null) accelerometerValues = new float[3];
            // Each sensor's array is created on its first event. The copy relies on the event
            // carrying no more than three values.
            System.arraycopy(event.values, 0, accelerometerValues, 0, event.values.length);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (magnetometerValues == null) magnetometerValues = new float[3];
            System.arraycopy(event.values, 0, magnetometerValues, 0, event.values.length);
        }

        // Once a magnetometer event has arrived, magnetometerValues is never cleared. After that
        // the gravity fallback below is not used again.
        if ((accelerometerValues != null)) {
            if ((magnetometerValues != null)) {
                float tempR[] = new float[9];

                // getRotationMatrix returns false when the readings cannot produce a matrix, for
                // example near free fall. Nothing is published then.
                if (SensorManager.getRotationMatrix(tempR, null, accelerometerValues, magnetometerValues)) {
                    SensorManager.getOrientation(tempR, orientationValues);

                    publishOrientationIfChanged();
                }
            } else {
                // No magnetometer data: estimate pitch and roll from low-pass filtered gravity.
                float X = (float) (smoothingFactor * accelerometerValues[0] + (1.0 - smoothingFactor) * gravity[0]);
                float Y = (float) (smoothingFactor * accelerometerValues[1] + (1.0 - smoothingFactor) * gravity[1]);
                float Z = (float) (smoothingFactor * accelerometerValues[2] + (1.0 - smoothingFactor) * gravity[2]);
                gravity[0] = X;
                gravity[1] = Y;
                gravity[2] = Z;

                // For a phone lying flat (X = 0, Y = 0, Z = 9.8) both pitch and roll come out as
                // 0.
                float pitch = (float) Math.atan2(-Y, Z);
                float roll = (float) Math.atan2(X, Math.sqrt(Y * Y + Z * Z));
                orientationValues[0] = 0;
                orientationValues[1] = pitch;
                orientationValues[2] = roll;

                publishOrientationIfChanged();

            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public final void activate() {
        // The listening flag stops a second activate from registering the listener again. The
        // state is still set to ACTIVE on every call.
        if (listening.compareAndSet(false, true)) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            if (magnetometer != null) {
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        setState(SensorState.ACTIVE);
    }

    @Override
    public final void stop() {

        if (listening.compareAndSet(true, false)) {
            sensorManager.unregisterListener(this);
        }

        // A sensor that never got past CONNECTED or NO keeps its state.
        if (SensorState.ACTIVE.equals(state)) {
            setState(SensorState.CONNECTED);
        }
    }

    @Override
    public final void disconnect() {
        stop();
        updateWaitingState();
    }

    @Override
    public final SensorState initialState() {

        return SensorState.DISCONNECTED;
    }
}
