/*
 * Turns phone accelerometer readings into a step count, a cadence, a stride-length estimate and a
 * motion-duration value, and uses gravity-sensor readings when that sensor is present. The results
 * go to the host listener through onSummary. doConnect must run first, because it loads the saved
 * step count, reads the heuristics preference and creates the filters that onSensorChanged and
 * setSteps use. activate then registers the sensor listeners and starts a timer that zeroes the
 * cadence once steps stop; that timer and onSensorChanged both synchronize on the instance.
 * disconnect saves the count back to settings before deactivating.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.torrolix.and.gliderun.BuildConfig;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDataSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.buffer.AdaptiveFilter;
import com.torrolix.and.util.buffer.ExponentialFilter;
import com.torrolix.and.util.buffer.Filter;
import com.torrolix.and.util.buffer.MovingAverage;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("hiding")
public class PedometerSensor extends AbstractSensor implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		SensorEventListener, SensorDataSource {
	public static final String TAG = "h";

	/**
	 * Settings key for the saved step count, built from the runtime simple class name, so a
	 * subclass gets a key of its own.
	 */
	private final String stepCountKey = getClass().getSimpleName()
			+ ".step_count";

	private long lastSampleTime;
	/**
	 * -100 marks that no gravity event has arrived yet; stride estimation is skipped while it
	 * holds.
	 */
	private float gravityX = -100;
	private float gravityY;
	private float gravityZ;
	private AdaptiveFilter strideFilter;
	private double displacement;
	private double timeAccum;
	/**
	 * Sign of the current acceleration half-cycle: -1 while linear acceleration is above 0.3, 1
	 * while it is below -0.3, and 0 before the first one; displacement and timeAccum build up
	 * within a half-cycle.
	 */
	private int direction = 0;
	private ExponentialFilter gravityFilter;
	private ExponentialFilter accelFilter;
	private double gravityEstimate;
	private double strideLength;
	private double lastMagnitude;
	private long motionStartTime;
	private boolean inMotion;
	private int stepEstimate;

	protected SensorManager sensorManager;

	private Timer timer;
	protected Long lastStepTimestamp;
	private long stepCount = 0;
	/**
	 * Steps per minute; set on each timed step and zeroed by the timer and by deactivate.
	 */
	int cadence;

	public PedometerSensor(TrackSensor config, SensorHost outputListener,
			Context context) {
		super(config, outputListener);

		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public final void doConnect() {
		if (BuildConfig.DEBUG)
			Log.d(TAG, "Connecting " + state);

		SharedPreferences prefs = AppSettings.getPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		// A null key makes the listener read the heuristics flag unconditionally, so the flag is
		// set before any sensor event arrives.
		onSharedPreferenceChanged(prefs, null);

		stepCount = AppSettings.getLong2(stepCountKey, 0);

		// The filters are created here, so doConnect has to run before activate or setSteps use
		// them.
		intervalFilter = new MovingAverage(4);

		cadenceFilter = new AdaptiveFilter();
		durationFilter = new AdaptiveFilter();
		strideFilter = new AdaptiveFilter();
		accelFilter = new ExponentialFilter(0.03f);
		gravityFilter = new ExponentialFilter(0.02f);
		setState(SensorState.CONNECTED);
	}

	@Override
	public final String getSensorName() {
		return "InternalPedometer";
	}

	@Override
	public final String getDisplayName(Context context) {
		return context.getString(R.string.sensor_internal_pedometer);
	}

	@Override
	public final boolean isStepsEditable() {
		return true;
	}

	@Override
	public final void setStepMonitorEnabled(boolean active) {
		// NOTHING
	}

	@Override
	public final int getUpdateIntervalMillis() {
		return 500;
	}

	@Override
	public final void setStepGoal(int mode) {
	}

	@Override
	public final ConnectionType getConnectionType() {
		return ConnectionType.INT;
	}

	@Override
	public final boolean hasStepMonitor() {
		return false;
	}

	public final boolean onCleared() {
		// True while the last step is under 5000 ms old. For example, a step 4 s ago returns true
		// and the timer keeps the cadence; with no step yet it returns false.
		return (lastStepTimestamp != null && (System.currentTimeMillis() - lastStepTimestamp) < 5000);
	}

	public final void reportSteps(long steps) {
		long currentTimeMillis = System.currentTimeMillis();
		timeLastNotify = currentTimeMillis;

		// The steps argument is the increment just added and stepCount is the running total; the
		// timer passes 0 to signal that the cadence was reset.
		listener.onSummary(cadence, steps, stepCount, stepEstimate,
				strideLength, config.getId());
	}

	// SERVICE IMP ---------------------------------------------------------

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, sensor.getName() + " accuracy changed: " + accuracy);
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		if (event == null)
			return;

		// Gravity events only update the stored vector and never reach the step logic.
		if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			gravityX = event.values[0];
			gravityY = event.values.length > 1 ? event.values[1] : 0;
			gravityZ = event.values.length > 2 ? event.values[2] : 0;
			return;
		}

		long currentTimeMillis = System.currentTimeMillis();
		// 0 when no step has been timed yet, which the checks below treat as no interval.
		long lastStepInterval = lastStepTimestamp != null ? currentTimeMillis
				- lastStepTimestamp : 0;

		double stepDetectionThreshold = 3; // magnitude above indicates
											// movement
		double stepThreshold = 1; // amplitude over the filtered magnitude
									// required to count a step
		long minTimeElapsed = 300; // Minimum interval between steps

		double ax = event.values[0];
		double ay = event.values[1];
		double az = event.values[2];

		// Stride estimation
		if (gravityX != -100 && (!heuristicsEnabled || consecutiveSteps > 10)) { // Gravity
																					// initialised
			double vertical = (gravityX * ax + gravityY * ay + gravityZ
					* az)
					/ (gravityEstimate > 9 ? gravityEstimate : 9.8);

			// Stride estimation runs only with heuristics off or after more than 10 consecutive
			// steps. vertical is the acceleration projected on the gravity vector, divided by the
			// estimate (or 9.8 until it exceeds 9). For example, with gravity (0,0,9.8) and
			// acceleration (0,0,11), vertical is 11 and the linear part is 11 minus the slow
			// baseline.
			gravityEstimate = gravityFilter.filter(vertical);

			// Get linear acceleration
			double linearAcceleration = vertical - gravityEstimate;

			// dt is 0 on the first sample, so that sample adds no displacement.
			double dt = lastSampleTime > 0 ? (currentTimeMillis - lastSampleTime) / 1000.0
					: 0;
			// Samples inside the ±0.3 dead band add nothing to displacement, but lastSampleTime
			// still advances.
			if (linearAcceleration > 0.3) {
				// On a sign change, the half-cycle just ended gives a stride candidate. Only
				// values between 0.005 and 1.1 feed strideFilter; after that the accumulators
				// restart.
				if (direction != -1) {
					double stride = Math.abs(displacement);
					if (stride > 0.005 && stride < 1.1)
						strideLength = strideFilter.filter(Math.abs(stride));

					direction = -1;
					timeAccum = 0;
					displacement = 0;
				}

				// The velocity term is the mean displacement rate so far times dt, plus a·dt²/2.
				// For example, 0.02 over 0.1 s with dt 0.05 and a = 1 adds 0.01 + 0.00125.
				double velocity = timeAccum > 0 ? displacement / timeAccum
						* dt : 0;
				displacement += velocity + linearAcceleration * dt * dt / 2;
				timeAccum += dt;
			} else if (linearAcceleration < -0.3) {
				if (direction != 1) {
					double stride = Math.abs(displacement);
					if (stride > 0.005 && stride < 1.1)
						strideLength = strideFilter.filter(Math.abs(stride));

					direction = 1;
					timeAccum = 0;
					displacement = 0;
				}
				double velocity = timeAccum > 0 ? displacement / timeAccum
						* dt : 0;
				displacement += velocity + linearAcceleration * dt * dt / 2;
				timeAccum += dt;
			}

			lastSampleTime = currentTimeMillis;
		}

		// difference is the spike above the smoothed baseline; change is the rise since the
		// previous sample.
		double magnitude = Math.sqrt(ax * ax + ay * ay + az * az);
		double filtered = accelFilter.filter(magnitude);
		double difference = magnitude - filtered;
		double change = magnitude - lastMagnitude;

		// Motion detection

		if (change > 0.1) {
			// A rise over 0.1 starts a motion run, and its start time is taken only once per run.
			if (!inMotion) {
				motionStartTime = System.currentTimeMillis();
				inMotion = true;
			}
			if (change > 0.5) {
				// A rise over 0.5 while in MS_MOTION_DOWN closes a cycle. The time since the
				// detected step's run began is filtered into stepEstimate.
				if (motionState == MS_MOTION_DOWN) {
					long motionDurationMillis = currentTimeMillis - motionStart;
					stepEstimate = (int) durationFilter
							.filter(motionDurationMillis);
					motionState = MS_UP;
				}
			}
		} else {
			// A sample that is not rising moves MS_MOTION_UP to MS_MOTION_DOWN.
			if (motionState == MS_MOTION_UP) {
				motionState = MS_MOTION_DOWN;
			}
			if (inMotion) {
				inMotion = false;
			}
		}

		lastMagnitude = magnitude;

		boolean isStep = false;

		// A step needs a magnitude above 3, at least 1 above baseline, and more than 300 ms since
		// the last step. For example, a baseline of 9.8, a magnitude of 11.2 and an interval of
		// 450 ms counts as a step.
		if ((difference > stepThreshold && magnitude > stepDetectionThreshold)
				&& (lastStepInterval == 0 || lastStepInterval > minTimeElapsed)) {
			isStep = true;
			if (motionState != MS_MOTION_UP) {
				motionState = MS_MOTION_UP;
				motionStart = motionStartTime;
			}
		}

		// Step detection
		if (isStep) {
			// Without heuristics every detected step counts at once, including the first one,
			// which is not reported.
			if (!heuristicsEnabled)
				stepCount++;

			// Estimate frequency using accumulator
			if (lastStepInterval > 0) {
				// period is the moving average of the last 4 intervals, so a 500 ms period gives a
				// cadence of 60000/500 = 120.
				double period = intervalFilter
						.filter((double) lastStepInterval);

				int cadenceAux = (int) cadenceFilter.filter(60000 / period);

				lastStepTimestamp = currentTimeMillis;
				this.cadence = cadenceAux;

				if (heuristicsEnabled) {
					// Steps stay pending until more than 10 in a row each have cadence above 60
					// and an interval under 1000 ms. The 11th step releases all 11, and each later
					// qualifying step releases 1; a failing step discards the pending steps and
					// restarts the streak.
					if (cadence > 60 && lastStepInterval < 1000) {
						consecutiveSteps++;
						pendingSteps++;
						if (consecutiveSteps > 10) {
							int pendingStepsAux = pendingSteps;
							pendingSteps = 0;
							stepCount += pendingStepsAux;
							reportSteps(pendingStepsAux);
						}
					} else {
						consecutiveSteps = 0;
						pendingSteps = 0;
					}

					if (BuildConfig.DEBUG)
						Log.d(TAG, "STEP! cadence " + cadence + " count "
								+ consecutiveSteps + " lastInterval "
								+ lastStepInterval + " period " + period);
				} else {
					reportSteps(1);
				}
			} else {
				// The first step after the timestamp is cleared is only timed; in heuristics mode
				// it is never counted.
				lastStepTimestamp = currentTimeMillis;
			}
		}
	}

	private long motionStart;
	private int motionState;
	private int pendingSteps;
	private int consecutiveSteps;
	private Filter durationFilter;

	private Filter cadenceFilter;

	private Filter intervalFilter;

	private boolean heuristicsEnabled = true;
	/**
	 * States of the motion cycle used to derive stepEstimate.
	 */
	final static int MS_MOTION_UP = 1, MS_MOTION_DOWN = 2, MS_UP = 3;

	// PREFS ---------------------------------------------------------------

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key == null || key.equals("pedometer_step_detection_euristics")) {
			heuristicsEnabled = sharedPreferences.getBoolean(
					"pedometer_step_detection_euristics", true);
		}
	}

	@Override
	public final void setSteps(int stepCount) {

		// The filters are reset so intervals from before the edit do not skew the new cadence.
		this.stepCount = stepCount;
		intervalFilter.reset();
		cadenceFilter.reset();
	}

	// TIMER & SENSOR
	protected AtomicBoolean running = new AtomicBoolean(false);

	// LIFE CYCLE---------------------------------------------------------------
	private long timeLastNotify;

	@Override
	public final void activate() {
		if (BuildConfig.DEBUG)
			Log.d(TAG, "Connected " + state);

		// compareAndSet registers the listeners and the timer only once per activation, but the
		// state is set to ACTIVE on every call.
		if (running.compareAndSet(false, true)) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_UI);
			// The gravity sensor is optional; without it gravityX stays -100 and stride is never
			// estimated.
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			if (sensor != null) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_UI);
			}

			if (timer != null) {
				timer.cancel();
			}

			timer = new Timer();
			// Starting after 5 s and repeating every 2.5 s, this zeroes the cadence and reports 0
			// steps once no step has occurred for 5 s.
			timer.schedule(new TimerTask() {
				public final void run() {
					synchronized (PedometerSensor.this) {
						if (PedometerSensor.this.cadence > 0
								&& !PedometerSensor.this.onCleared()) {
							PedometerSensor.this.cadence = 0;
							reportSteps(0);
						}
					}
				}

			}, 5000, 2500);

		}
		setState(SensorState.ACTIVE);
	}

	@Override
	public final void deactivate() {
		if (BuildConfig.DEBUG)
			Log.d(TAG, "Disconnecting " + state);
		if (running.compareAndSet(true, false)) {
			if (timer != null) {
				timer.cancel();
			}
			cadence = 0;
			stepEstimate = Integer.MIN_VALUE;
			// Double.MIN_VALUE is the smallest positive double, not a negative marker.
			strideLength = Double.MIN_VALUE;

			sensorManager.unregisterListener(this);

		}
		connectIfActive();
	}

	@Override
	public final void disconnect() {
		AppSettings.getPreferences();
		// The count is saved before deactivating so the next doConnect resumes from it.
		AppSettings.putLong(stepCountKey, stepCount);

		deactivate();
		SharedPreferences prefs = AppSettings.getPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final SensorState initialState() {
		return SensorState.DISCONNECTED;
	}

	@Override
	public final boolean isAvailable() {
		return true;
	}

	@Override
	public final boolean isRunnable() {
		return false;
	}

	/**
	 * No step goal on the phone: shown as ---, not editable.
	 */
	@Override
	public final int getStepGoal() {
		return -1;
	}

	@Override
	public final boolean isStepGoalEditable() {
		return false;
	}

	@Override
	public final int getPriority() {
		return -1;
	}

	@Override
	public final boolean isStepMonitorEnabled() {
		return true;
	}

	@Override
	public final long getSteps() {
		return stepCount;
	}

	@Override
	public final boolean supportsSpeed() {
		return true;
	}
}
