/*
 * Represents a Mi Scale as a BTLE sensor whose weights are parsed from scan results; doConnect
 * only marks it active, and activation does nothing. parseWeight decodes a scan result's service
 * data, stores the weight in a static field shared by all instances and passes the unit-converted
 * value to the host. isMiScale decides from the stored sensor config, or the device name and
 * address, whether a device is a scale.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.util.ByteUtils;
import com.torrolix.and.view.util.Toaster;

import java.util.List;
import java.util.Locale;

@TargetApi(18)
public class MiScaleSensor extends AbstractSensor {

   private static final String TAG = "n";
   private static double lastWeight;
   private final String address;


   public MiScaleSensor(TrackSensor trackSensor, SensorHost host) {
      super(trackSensor, host);
      this.address = trackSensor.address;
   }

   /**
    * Returns Double.MIN_VALUE whenever no weight can be read, so callers compare against that
    * value; below API 21 it always does, since ScanRecord needs API 21.
    */
   public static double parseWeight(ScanResult result, SensorHost host) {
      if(result == null) {
         return Double.MIN_VALUE;
      }
      if(Build.VERSION.SDK_INT < 21) {
         return Double.MIN_VALUE;
      }
      ScanRecord scanRecord = result.getScanRecord();
      if(scanRecord == null) {
         return Double.MIN_VALUE;
      }
      List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
      if(serviceUuids != null && !serviceUuids.isEmpty()) {
         // Only the service data of the first advertised UUID is read, and it needs at least three
         // bytes: one status byte and two weight bytes.
         byte[] serviceData = scanRecord.getServiceData(serviceUuids.get(0));
         if(serviceData == null || serviceData.length < 3) {
            return Double.MIN_VALUE;
         }
         // The first byte holds status flags and the weight unit
         boolean statusBit5 = (0x20 & serviceData[0]) != 0;
         boolean statusBit7 = (0x80 & serviceData[0]) != 0;

         WeightFormat unit;
         // The 0x10 bit selects Jin before the low nibble is checked, so it wins even when the
         // nibble is 2 or 3.
         if((0x10 & serviceData[0]) != 0) {
            unit = WeightFormat.Jin;
         } else if((serviceData[0] & 15) == 3) {
            unit = WeightFormat.Pound;
         } else if((serviceData[0] & 15) == 2) {
            unit = WeightFormat.Kg;
         } else {
            Toaster.postToast("WEIGHT BAD UNIT");
            unit = null;
         }

         if(unit != null) {
            // Example: a raw value of 14000 gives 140.0; in Kg that is halved to 70.0, while Pound
            // and Jin keep 140.0.
            double weight = (double)ByteUtils.readUnsignedShort(serviceData, 1) / 100.0D;
            if(WeightFormat.Kg.equals(unit)) {
               lastWeight = weight / 2.0D;
            } else {
               lastWeight = weight;
            }

            // The host receives the value converted from the parsed unit, but the method returns
            // the unconverted lastWeight.
            host.onDistance(WeightFormat.convert(lastWeight, unit), statusBit5, statusBit7, "MiScale");
            return lastWeight;
         }
      } else {
         Toaster.postToast("WEIGHT BAD SERVICE");
      }

      return Double.MIN_VALUE;
   }

   public static boolean isMiScale(TrackSensor trackSensor, BluetoothDevice device) {
      if(trackSensor != null && "MiScale".equals(trackSensor.getSensorManagerName())) {
         return true;
      }
      // Without a stored MiScale config, the name must contain both MI and SCALE, compared in
      // upper case with Locale.US, and the address must start with the fixed prefix.
      if(device.getName() == null) {
         return false;
      }
      String upperName = device.getName().toUpperCase(Locale.US);
      boolean addressMatches = device.getAddress().startsWith("88:0F:10");
      return upperName.contains("MI") && upperName.contains("SCALE") && addressMatches;
   }

   @Override
   public final void doConnect() {
      this.setState(SensorState.ACTIVE);
   }

   @Override
   public final void disconnect() {
      this.updateWaitingState();
   }

   @Override
   public final String getDisplayName(Context context) {
      return context.getString(R.string.sensor_btle_miscale) + " " + this.address;
   }

   @Override
   public final String getSensorName() {
      return "MiScale";
   }

   @Override
   public final ConnectionType getConnectionType() {
      return ConnectionType.BTLE;
   }

   @Override
   public final int getUpdateIntervalMillis() {
      return 1000;
   }

   @Override
   public final boolean isRunnable() {
      return false;
   }

   @Override
   public final void activate() {}

   @Override
   public final void deactivate() {}
}
