/*
 * Handles the result of the pairing write to a Mi Band 1: a zero GATT status marks the sensor
 * connected, while a failure either queues a read of the pairing characteristic or reports the
 * error and disconnects, depending on a persistent setting.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.Toaster;

final class MiBand1PairCommand extends BluetoothLeDevice.WriteCommand {

   final MiBand1Sensor sensor;

   MiBand1PairCommand(MiBand1Sensor sensor, BluetoothGattCharacteristic characteristic, byte[] value) {
      sensor.super(characteristic, value);
      this.sensor = sensor;
   }

   @Override
   public final void onData(int status, byte[] data) {
      // Any non-zero status counts as failure; the received data is not inspected.
      if (status != 0) {
         if (AppSettings.getBoolean2("sensors_btle_security_check_persistent", false)) {
            // Fall back to reading the security characteristic
            this.sensor.pushOperation(new MiBand1PairReadCommand(this, this.sensor.pairCharacteristic));
         } else {
            Toaster.postToast(this.sensor.config.getId() + " err:" + status);
            this.sensor.requestDisconnect();
         }

      } else {
         this.sensor.onConnected();
      }
   }
}
