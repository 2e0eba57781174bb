/*
 * Stand-in for the ANT+ plugin library (antpluginlib), which no registry here serves. There is no
 * ANT radio on these machines: a search finds no device and requestAccess answers that none was
 * found. Written from the callers in this project.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPluginPcc {

	public enum DataState {
		LIVE_DATA
	}

	public interface IHeartRateDataReceiver {
		void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
				long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
	}

	private IHeartRateDataReceiver heartRateDataReceiver;

	public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber,
			IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver) {
		return requestAccess(resultReceiver);
	}

	public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
		heartRateDataReceiver = receiver;
	}
}
