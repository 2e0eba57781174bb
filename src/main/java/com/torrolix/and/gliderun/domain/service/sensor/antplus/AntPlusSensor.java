/*
 * Base for ANT+ sensors. The constructor reads the device number from the config address, and
 * these sensors report ConnectionType.ANT2 and a 1000 ms update interval. activate and deactivate
 * switch between ACTIVE and CONNECTED. RequestCallback turns a plugin access result into a toast
 * describing the failure, or on SUCCESS into a call to the subclass's onRequestResult.
 */
package com.torrolix.and.gliderun.domain.service.sensor.antplus;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.view.util.Toaster;

public abstract class AntPlusSensor extends AbstractSensor {
	public static final String TAG3 = "a";

	/**
	 * Set by subclasses whenever a new reading arrives.
	 */
	protected long lastUpdateTime;

	public Context context;

	public int antDeviceNumber;

	public AntPlusSensor(TrackSensor config, SensorHost listener, Context context) {
		super(config, listener);
		this.context = context;
		// The address must be a decimal integer; otherwise Integer.valueOf throws
		// NumberFormatException and construction fails.
		antDeviceNumber = Integer.valueOf(config.address);
	}

	/**
	 * Passed as the device state receiver with every access request; it ignores every change, so
	 * it never alters this sensor's state.
	 */
	protected AntPluginPcc.IDeviceStateChangeReceiver resultCallback = new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public final void onDeviceStateChange(DeviceState newDeviceState) {
			// Device state changes are not acted upon
		}
	};

	@Override
	public final ConnectionType getConnectionType() {
		return ConnectionType.ANT2;
	}

	@Override
	public final void activate() {
		setState(SensorState.ACTIVE);
	}

	@Override
	public final void deactivate() {
		// Only an ACTIVE sensor returns to CONNECTED; a sensor still connecting is unaffected.
		connectIfActive();
	}

	@Override
	public final int getUpdateIntervalMillis() {
		return 1000;
	}

	public abstract class RequestCallback<T extends AntPluginPcc> implements AntPluginPcc.IPluginAccessResultReceiver<T> {

		public abstract void onRequestResult(T result);

		@Override
		public final void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
			// Failures only show a toast and leave the state as it is, so a sensor left in
			// CONNECTING is retried by checkTimeout once the timeout passes.
			switch (resultCode) {
				case ADAPTER_NOT_DETECTED:
					Toaster
							.postToast("ANT Adapter Not Available. Built-in ANT hardware or external adapter required.");
					break;
				case BAD_PARAMS:
					Toaster.postToast("Bad request parameters");
					break;
				case CHANNEL_NOT_AVAILABLE:
					Toaster.postToast("Channel Not Available");
					break;
				case DEPENDENCY_NOT_INSTALLED:
					Toaster.postToast("Dependency not installed");
					break;
				case OTHER_FAILURE:
					Toaster.postToast("RequestAccess failed. See logcat for details.");
					break;
				case USER_CANCELLED:
					Toaster.postToast("User cancelled");
					break;
				case UNRECOGNIZED:
					Toaster.postToast("Failed: UNRECOGNIZED. PluginLib Upgrade Required?");
					break;
				case SUCCESS:
					onRequestResult(result);
					break;
				default:
					Toaster.postToast("Unrecognized result: ".concat(String.valueOf(resultCode)));
					break;

			}
		}
	}
}
