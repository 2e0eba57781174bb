/*
 * Write that sends the sync request to the band; a non-zero reply status puts syncState back to
 * idle so that a later sync can start.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothGattCharacteristic;

final class SyncStartCommand extends BluetoothLeDevice.WriteCommand {

	final GetFitDevice device;

	SyncStartCommand(GetFitDevice device, BluetoothGattCharacteristic controlCharacteristic, byte[] command) {
		device.super(controlCharacteristic, command);
		this.device = device;
	}

	@Override
	public final void onData(int status, byte[] value) {

		if (status != 0) {
			device.syncState.set(0);
		}
	}
}
