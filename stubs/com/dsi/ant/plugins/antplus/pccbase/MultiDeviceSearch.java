/*
 * Stand-in for the ANT+ plugin library (antpluginlib), which no registry here serves. There is no
 * ANT radio on these machines: a search finds no device and requestAccess answers that none was
 * found. Written from the callers in this project.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.EnumSet;

public class MultiDeviceSearch {

	public enum RssiSupport {
		AVAILABLE, UNAVAILABLE, UNKNOWN_OLDSERVICE
	}

	public interface SearchCallbacks {
		void onDeviceFound(MultiDeviceSearchResult deviceFound);

		void onSearchStarted(RssiSupport supportsRssi);
	}

	public interface RssiCallback {
	}

	public static class MultiDeviceSearchResult {
		private final DeviceType deviceType;
		private final int deviceNumber;
		private final String displayName;

		MultiDeviceSearchResult(DeviceType deviceType, int deviceNumber, String displayName) {
			this.deviceType = deviceType;
			this.deviceNumber = deviceNumber;
			this.displayName = displayName;
		}

		public DeviceType getAntDeviceType() {
			return deviceType;
		}

		public int getAntDeviceNumber() {
			return deviceNumber;
		}

		public String getDeviceDisplayName() {
			return displayName;
		}
	}

	/** Without an ANT radio the search finds nothing, so no callback is called. */
	public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks,
			RssiCallback rssiCallback) {
	}

	public void close() {
	}
}
