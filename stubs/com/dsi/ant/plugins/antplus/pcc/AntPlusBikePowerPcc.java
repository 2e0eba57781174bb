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

public class AntPlusBikePowerPcc extends AntPluginPcc {

	public interface ICalculatedPowerReceiver {
		void onNewCalculatedPower(BigDecimal calculatedPower);
	}

	private ICalculatedPowerReceiver calculatedPowerReceiver;

	public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber,
			IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver) {
		return requestAccess(resultReceiver);
	}

	public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
		calculatedPowerReceiver = receiver;
	}
}
