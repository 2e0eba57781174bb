/*
 * Enables heart-rate notifications on a Mi Band 2 characteristic and records whether that
 * succeeded.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothGattCharacteristic;

final class MiBand2HeartRateStartCommand extends BluetoothLeDevice.NotifyCommand {

   final MiBand2Sensor sensor;

   MiBand2HeartRateStartCommand(MiBand2Sensor sensor, BluetoothGattCharacteristic characteristic) {
      sensor.super(characteristic, true, false);
      this.sensor = sensor;
   }

   @Override
   public final void onData(int status, byte[] data) {
      // Only a zero status sets the flag true; the returned data is ignored.
      this.sensor.heartRateMonitoring = status == 0;
   }
}
