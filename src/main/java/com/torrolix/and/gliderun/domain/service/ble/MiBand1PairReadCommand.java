/*
 * Reads the pairing characteristic after a failed pairing write and decides from its value whether
 * the Mi Band 1 is connected.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothGattCharacteristic;

final class MiBand1PairReadCommand extends BluetoothLeDevice.ReadCommand {

    final MiBand1PairCommand parent;

    MiBand1PairReadCommand(MiBand1PairCommand parent, BluetoothGattCharacteristic characteristic) {
        parent.sensor.super(characteristic);
        this.parent = parent;
    }

    @Override
    public final void onData(int status, byte[] data) {
        // Only a single byte equal to 2 is accepted; null or any other data disconnects, and
        // status is not checked.
        if (data != null && data.length == 1 && data[0] == 2) {
            this.parent.sensor.onConnected();
        } else {
            this.parent.sensor.requestDisconnect();
        }

    }
}
