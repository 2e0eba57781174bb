/*
 * Stand-in for the ANT+ plugin library (antpluginlib), which no registry here serves. There is no
 * ANT radio on these machines: a search finds no device and requestAccess answers that none was
 * found. Written from the callers in this project.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;

public class AntPlusBikeCadencePcc extends AntPluginPcc {

	public interface ICalculatedCadenceReceiver {
		void onNewCalculatedCadence(BigDecimal calculatedCadence);
	}

	public interface IRawCadenceDataReceiver {
		void onNewRawCadenceData(long cumulativeRevolutions);
	}

	public interface IMotionAndCadenceDataReceiver {
		void onNewMotionAndCadenceData(boolean isPedallingStopped);
	}

	private ICalculatedCadenceReceiver calculatedCadenceReceiver;
	private IRawCadenceDataReceiver rawCadenceDataReceiver;
	private IMotionAndCadenceDataReceiver motionAndCadenceDataReceiver;

	public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber,
			boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver) {
		return requestAccess(resultReceiver);
	}

	public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
		calculatedCadenceReceiver = receiver;
	}

	public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
		rawCadenceDataReceiver = receiver;
	}

	public void subscribeMotionAndCadenceDataEvent(IMotionAndCadenceDataReceiver receiver) {
		motionAndCadenceDataReceiver = receiver;
	}
}
