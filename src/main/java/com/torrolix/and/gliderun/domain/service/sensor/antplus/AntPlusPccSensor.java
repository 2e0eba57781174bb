/*
 * ANT+ sensor tied to a single plugin connection of type T. A subclass's doConnect stores the
 * release handle in pcc and passes resultCallback2. On success that callback keeps the plugin
 * instance, lets the subclass subscribe in onRequestResult, and only then marks the sensor
 * CONNECTED.
 */
package com.torrolix.and.gliderun.domain.service.sensor.antplus;

import android.content.Context;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;

public abstract class AntPlusPccSensor<T extends com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc> extends AntPlusSensor {

	public static final String TAG4 = "b";

	public AntPlusPccSensor(TrackSensor config, SensorHost listener, Context context) {
		super(config, listener, context);
	}


	public com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle<T> pcc;

	T pccInstance = null;


	@Override
	public final boolean isRunnable() {
		return true;
	}

	@Override
	public final void disconnect() {
		// Closes the plugin handle if a request was made, then lets the base class choose
		// CONNECTING_WAIT or DISCONNECTED.
		if (this.pcc != null) {
			this.pcc.close();

		}
		updateWaitingState();
	}


	protected RequestCallback<T> resultCallback2 = new RequestCallback<T>() {

		@Override
		public final void onRequestResult(T pcc) {
			AntPlusPccSensor.this.pccInstance = pcc;
			AntPlusPccSensor.this.onRequestResult(pcc);
			setState(SensorState.CONNECTED);
		}
	};

	public abstract void onRequestResult(T pcc);

}
