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

public class AntPlusBikeSpeedDistancePcc extends AntPluginPcc {

	public abstract static class CalculatedSpeedReceiver {
		protected final BigDecimal wheelCircumference;

		public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
			this.wheelCircumference = wheelCircumference;
		}

		public abstract void onNewCalculatedSpeed(BigDecimal calculatedSpeed);
	}

	public interface IRawSpeedAndDistanceDataReceiver {
		void onNewRawSpeedAndDistanceData(long cumulativeRevolutions);
	}

	public interface IMotionAndSpeedDataReceiver {
		void onNewMotionAndSpeedData(boolean isStopped);
	}

	private CalculatedSpeedReceiver calculatedSpeedReceiver;
	private IRawSpeedAndDistanceDataReceiver rawSpeedAndDistanceDataReceiver;
	private IMotionAndSpeedDataReceiver motionAndSpeedDataReceiver;

	public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber,
			boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver) {
		return requestAccess(resultReceiver);
	}

	public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
		calculatedSpeedReceiver = receiver;
	}

	public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
		rawSpeedAndDistanceDataReceiver = receiver;
	}

	public void subscribeMotionAndSpeedDataEvent(IMotionAndSpeedDataReceiver receiver) {
		motionAndSpeedDataReceiver = receiver;
	}
}
