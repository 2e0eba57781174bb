/*
 * ANT+ bicycle speed and cadence sensor that opens one or two plugin connections, speed-distance
 * and cadence, depending on the device type in the config. Each connection's callback subscribes
 * this object to the plugin's calculated, raw and motion events and marks the sensor CONNECTED.
 * Calculated events update the stored speed and cadence. Raw cumulative counters become deltas,
 * and while the sensor is ACTIVE each positive delta goes to the host's onSpeed.
 */
package com.torrolix.and.gliderun.domain.service.sensor.antplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorMetrics;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;

import java.math.BigDecimal;

public class BikeCadenceSensor extends AntPlusSensor
		implements AntPlusBikeCadencePcc.ICalculatedCadenceReceiver, AntPlusBikeCadencePcc.IRawCadenceDataReceiver,
		AntPlusBikeCadencePcc.IMotionAndCadenceDataReceiver, AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver,
		AntPlusBikeSpeedDistancePcc.IMotionAndSpeedDataReceiver, SensorMetrics {
	public static final String TAG5 = "c";

	/**
	 * Latest cumulative count from the raw cadence event, returned as crank revolutions.
	 */
	private long cumulativeRevs;

	/**
	 * Latest cumulative count from the raw speed-distance event, returned as wheel revolutions.
	 */
	private long cumulativeTime;

	private DeviceType deviceType;

	/**
	 * Double.MIN_VALUE, the smallest positive double, marks no value yet and is set again on a
	 * null reading; speed below follows the same rule.
	 */
	double cadence = Double.MIN_VALUE;

	private double speed = Double.MIN_VALUE;

	/**
	 * A negative start means no baseline yet, so the first positive counter only records a
	 * baseline.
	 */
	private int lastRevCount = Integer.MIN_VALUE;
	
	private int lastEventCount = Integer.MIN_VALUE;

	/**
	 * Handles kept so disconnect can close them; this one holds the speed-distance request and
	 * speedDistancePcc holds the cadence request.
	 */
	private PccReleaseHandle<AntPlusBikeSpeedDistancePcc> cadencePcc;
	

	AntPlusBikeSpeedDistancePcc bikePcc = null;


	private PccReleaseHandle<AntPlusBikeCadencePcc> speedDistancePcc;


	AntPlusBikeCadencePcc speedPcc = null;


	public BikeCadenceSensor(TrackSensor config, SensorHost listener, Context context) {
		super(config, listener, context);
		this.deviceType = config.extraAntPlusDeviceType;
	}


	protected RequestCallback<AntPlusBikeSpeedDistancePcc> pccResultCallback = new RequestCallback<AntPlusBikeSpeedDistancePcc>() {
		@Override
		public final void onRequestResult(AntPlusBikeSpeedDistancePcc pcc) {

			bikePcc = pcc;

			pcc.subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(new BigDecimal(1)) {
				@Override
				public final void onNewCalculatedSpeed(BigDecimal newTime) {
					if (newTime == null) {
						BikeCadenceSensor.this.speed = Double.MIN_VALUE;
						return;
					}

					// The value is divided by 60 before storing, e.g. 120 becomes 2.0;
					// lastUpdateTime moves only when the stored value changes.
					double newCadence = newTime.doubleValue() / 60.0D;
					if (BikeCadenceSensor.this.speed != newCadence) {
						BikeCadenceSensor.this.speed = newCadence;
						BikeCadenceSensor.this.lastUpdateTime = System.currentTimeMillis();
					}
				}
			});

			pcc.subscribeRawSpeedAndDistanceDataEvent(BikeCadenceSensor.this);

			pcc.subscribeMotionAndSpeedDataEvent(BikeCadenceSensor.this);
			// Either connection alone is enough to mark the sensor CONNECTED.
			setState(SensorState.CONNECTED);
		}
	};

	protected RequestCallback<AntPlusBikeCadencePcc> speedResultCallback = new RequestCallback<AntPlusBikeCadencePcc>() {
		@Override
		public final void onRequestResult(AntPlusBikeCadencePcc pcc) {
			speedPcc = pcc;

			pcc.subscribeCalculatedCadenceEvent(BikeCadenceSensor.this);
			pcc.subscribeRawCadenceDataEvent(BikeCadenceSensor.this);

			pcc.subscribeMotionAndCadenceDataEvent(BikeCadenceSensor.this);

			setState(SensorState.CONNECTED);
		}
	};


	@Override
	public final void onNewCalculatedCadence(BigDecimal speed) {
		if (speed == null) {
			this.cadence = Double.MIN_VALUE;
			return;
		}
		double newSpeed = speed.doubleValue();
		if (this.cadence != newSpeed) {
			this.cadence = newSpeed;
			lastUpdateTime = System.currentTimeMillis();
		}
	}

	@Override
	public final void onNewMotionAndSpeedData(boolean newStart) {
		// A new-start motion event zeroes speed; a false flag leaves it unchanged.
		if (newStart) {
			speed = 0;
		}
	}

	@Override
	public final void onNewMotionAndCadenceData(boolean newStart) {
		if (newStart) {
			cadence = 0;
		}
	}

	@Override
	public final void onNewRawSpeedAndDistanceData(long cumulativeRevolutions) {
		// Example: a first reading of 100 only sets the baseline; 103 next gives a delta of 3; a
		// drop to 90 gives 0 through Math.max and makes 90 the new baseline; zero or negative
		// readings are ignored.
		int newEventsDiff = 0;
		if (cumulativeRevolutions > 0) {
			if (lastEventCount >= 0) {
				newEventsDiff = (int) Math.max(0, cumulativeRevolutions - lastEventCount);
			}
			lastEventCount = (int) cumulativeRevolutions;
			cumulativeTime = cumulativeRevolutions;
		}
		if (newEventsDiff > 0) {
			lastUpdateTime = System.currentTimeMillis();
			// Reported only while ACTIVE, as an event delta with no crank delta.
			if (SensorState.ACTIVE.equals(getState())) {
				listener.onSpeed(cadence, 0, speed, newEventsDiff, config.getId());
			}
		}
	}

	@Override
	public final void onNewRawCadenceData(long cadenceCumulativeEvents) {
		// Same delta logic as the speed-distance counter, reported as a crank revolution delta
		// with no event delta.
		int newRevDiff = 0;
		if (cadenceCumulativeEvents > 0) {
			if (lastRevCount >= 0) {
				newRevDiff = (int) Math.max(0, cadenceCumulativeEvents - lastRevCount);
			}
			lastRevCount = (int) cadenceCumulativeEvents;
			cumulativeRevs = cadenceCumulativeEvents;
		}
		if (newRevDiff > 0) {
			lastUpdateTime = System.currentTimeMillis();
			if (SensorState.ACTIVE.equals(getState())) {
				listener.onSpeed(cadence, newRevDiff, speed, 0, config.getId());
			}
		}

	}

	@Override
	public final void doConnect() {
		// CONNECTING is set first so checkTimeout measures from this moment.
		setState(SensorState.CONNECTING);

		// The requests run on the main looper, whatever thread calls doConnect, and only after
		// this method returns.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {
				// BIKE_SPDCAD opens both connections with the third argument true, BIKE_SPD only
				// speed-distance and BIKE_CADENCE only cadence; any other type opens none and
				// stays CONNECTING until it times out.
				if (DeviceType.BIKE_SPDCAD.equals(deviceType) || DeviceType.BIKE_SPD.equals(deviceType)) {
					cadencePcc =
							AntPlusBikeSpeedDistancePcc.requestAccess(context, antDeviceNumber, DeviceType.BIKE_SPDCAD.equals(deviceType),
									pccResultCallback, resultCallback);

				}

				if (DeviceType.BIKE_SPDCAD.equals(deviceType) || DeviceType.BIKE_CADENCE.equals(deviceType)) {
					speedDistancePcc =
							AntPlusBikeCadencePcc.requestAccess(context, antDeviceNumber, DeviceType.BIKE_SPDCAD.equals(deviceType),
									speedResultCallback, resultCallback);
				}
			}
		});
	}


	@Override
	public final boolean isRunnable() {
		return true;
	}

	@Override
	public final void disconnect() {
		// Closes whichever handles exist, then lets the base class choose CONNECTING_WAIT or
		// DISCONNECTED.
		if (cadencePcc != null) {
			cadencePcc.close();
		}
		if (speedDistancePcc != null) {
			speedDistancePcc.close();
		}
		updateWaitingState();
	}

	@Override
	public final String getSensorName() {
		return "BikeCadenceAntPlusSensorManager";
	}

	@Override
	public final String getDisplayName(Context context) {
		return context.getString(R.string.sensor_antp_bike_cadence);
	}


	@Override
	public final boolean supportsCadence() {
		return true;
	}

	@Override
	public final double getWheelCadence() {
		return speed;
	}

	@Override
	public final double getCrankCadence() {
		return cadence;
	}

	@Override
	public final long getWheelRevolutions() {
		return cumulativeTime;
	}

	@Override
	public final long getCrankRevolutions() {
		return cumulativeRevs;
	}
}
