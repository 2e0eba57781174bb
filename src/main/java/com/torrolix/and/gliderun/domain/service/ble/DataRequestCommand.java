/*
 * Write command that sends the sync request; if the write completes with a nonzero status it sets
 * the owning sensor's sync state back to idle, so a new sync can start.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothGattCharacteristic;

final class DataRequestCommand extends BluetoothLeDevice.WriteCommand {
	final GetFitSensor sensor;
	DataRequestCommand(GetFitSensor sensor, BluetoothGattCharacteristic chartr, byte[] value) {
		sensor.super(chartr, value);
		this.sensor = sensor;
	}

	@Override
	public final void onData(int status, byte[] b) {
		if (status != 0) {
			sensor.syncState.set(0);
		}
	}
}
