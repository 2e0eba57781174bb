/*
 * Stand-in for the ANT+ plugin library (antpluginlib), which no registry here serves. There is no
 * ANT radio on these machines: a search finds no device and requestAccess answers that none was
 * found. Written from the callers in this project.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {

	public interface IDeviceStateChangeReceiver {
		void onDeviceStateChange(DeviceState newDeviceState);
	}

	public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
		void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
	}

	/** Answers on the main thread, as the plugin does, that no device was found. */
	protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(
			final IPluginAccessResultReceiver<T> resultReceiver) {
		final PccReleaseHandle<T> handle = new PccReleaseHandle<T>();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!handle.isClosed()) {
					resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
				}
			}
		});
		return handle;
	}
}
