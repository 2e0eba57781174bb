/*
 * ANT+ bike power sensor that opens one power plugin connection, subscribes to calculated power
 * once access succeeds and keeps the latest reading. Each reading is stored as an int and, while
 * the sensor is ACTIVE, forwarded to the host's onValue with the config id.
 */
package com.torrolix.and.gliderun.domain.service.sensor.antplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.PowerSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;

import java.math.BigDecimal;

public class BikePowerSensor extends AntPlusPccSensor implements AntPlusBikePowerPcc.ICalculatedPowerReceiver, PowerSource {

	public static final String TAG6 = "d";

	private int power;

	public BikePowerSensor(TrackSensor config, SensorHost listener, Context context) {
		super(config, listener, context);
	}

	@Override
	public final void doConnect() {
		// CONNECTING is set before the request is posted to the main looper, so the connect
		// timeout starts here; the handle goes into pcc for disconnect.
		setState(SensorState.CONNECTING);

		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {
				pcc = AntPlusBikePowerPcc.requestAccess(context, antDeviceNumber, resultCallback2, resultCallback);
			}
		});
	}

	@Override
	public final String getDisplayName(Context context) {
		return context.getString(R.string.sensor_antp_bike_power);
	}


	@Override
	public final int getPower() {
		return power;
	}

	@Override
	public final void onNewCalculatedPower(BigDecimal power) {
		// Null readings are skipped, keeping the previous power.
		if (power == null) {
			return;
		}
		// intValue drops the fraction, e.g. 250.7 becomes 250.
		int newPower = power.intValue();

		this.power = newPower;
		lastUpdateTime = System.currentTimeMillis();
		if (SensorState.ACTIVE.equals(getState())) {
			listener.onValue((double) this.power, config.getId());
		}
	}

	@Override
	public final String getSensorName() {
		return "BikePowerAntPlusSensorManager";
	}

	@Override
	public final boolean supportsPower() {
		return true;
	}

	/**
	 * Called by the base callback before the sensor is marked CONNECTED; the cast relies on
	 * doConnect having requested an AntPlusBikePowerPcc.
	 */
	@Override
	public final void onRequestResult(com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc  t) {

		((AntPlusBikePowerPcc) t).subscribeCalculatedPowerEvent(this);

	}
}
