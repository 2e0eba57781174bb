/*
 * Describes one sensor a track can use, with a string id made of the prefix, the family and the
 * address. When a Sensor manager is attached, the getters ask it for name, family and state.
 * Otherwise they fall back to the stored fields, with state NO. Static helpers sort ids by prefix
 * and pull out the address. getId always uses the stored sensorFamily field and not the manager's
 * family.
 */
package com.torrolix.and.gliderun.domain.entity;

import android.content.Context;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.Sensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCallback;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.StringUtils;

/**
 * Connection info to a TrackSensor
 */
public final class TrackSensor implements Comparable<TrackSensor> {
    public static final String TRACK_SENSOR_PREFIX = "trackSensor.";

    public com.dsi.ant.plugins.antplus.pcc.defines.DeviceType extraAntPlusDeviceType;
    public String description;
    public Sensor sensorManager;
    public String sensorManagerName;
    public ConnectionType sensorFamily;
    public String address;

    public boolean useForTracking;

    /**
     * Example: family f and address "AA:BB" give "trackSensor." followed by f's toString, then
     * ".AA:BB".
     */
    public static String createId(ConnectionType sensorFamily, String address) {
        return TRACK_SENSOR_PREFIX + sensorFamily + "." + address;
    }

    public static boolean isExternallyDiscoverable(String id) {
        return !isInternal(id);
    }

    /**
     * Sorts by the stored sensorManagerName field, not by the manager's name; a null argument puts
     * this sensor after it.
     */
    @Override
    public final int compareTo(TrackSensor u) {
        if (u == null) {
            return 1;
        }
        return this.sensorManagerName.compareTo(u.sensorManagerName);
    }

    public final String getTrackSensorManagerLabel(Context context) {
        if (sensorManager != null) {
            return sensorManager.getDisplayName(context);
        } else {
            return context.getString(R.string.sensor_unknown);
        }
    }

    public final String getSensorManagerName() {
        if (sensorManager != null) {
            return sensorManager.getSensorName();
        } else {
            return sensorManagerName;
        }
    }

    public final ConnectionType getSensorFamily() {
        if (sensorManager != null) {
            return sensorManager.getConnectionType();
        } else {
            return sensorFamily;
        }
    }

    public final boolean isManageable() {
        return sensorManager != null;
    }

    public final String getId() {
        return createId(sensorFamily, address);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "[" + getId() + "," + getSensorFamily() + "," + getSensorManagerName() + "]";
    }

    public final SensorState getSensorState() {
        if (sensorManager != null) {
            return sensorManager.getState();
        } else {
            return SensorState.NO;
        }
    }

    /**
     * Needed if it is marked for tracking, or if its manager is a SensorCallback with system
     * notifications turned on.
     */
    public final boolean isNeeded() {
        return useForTracking || (sensorManager != null && sensorManager instanceof SensorCallback && ((SensorCallback) sensorManager).isSystemNotificationEnabled());
    }

    /**
     * A known family decides the result, where INT means not discoverable. With no family, getId
     * holds "null" as its family, so the internal prefix test fails and the result is true.
     */
    public final boolean isExternallyDiscoverable() {
        if (getSensorFamily() != null) {
            return !getSensorFamily().equals(ConnectionType.INT);
        } else {
            return isExternallyDiscoverable(getId());
        }
    }

    /**
     * With no manager the state is NO, so this returns false.
     */
    public final boolean isBusyConnecting() {
        SensorState s = getSensorState();
        return SensorState.CONNECTING.equals(s) || SensorState.CONNECTING_WAIT.equals(s);
    }

    public static boolean isBluetoothLE(String id) {
        return StringUtils.isNotEmpty(id) && id.startsWith(TRACK_SENSOR_PREFIX + ConnectionType.BTLE.toString());
    }

    public static boolean isBluetoothClassic(String id) {
        // The trailing dot stops this test from matching ids whose family text only begins with
        // BT's text.
        return StringUtils.isNotEmpty(id) && id.startsWith(TRACK_SENSOR_PREFIX + ConnectionType.BT.toString() + ".");
    }

    public static boolean isInternal(String id) {
        return StringUtils.isNotEmpty(id) && id.startsWith(TRACK_SENSOR_PREFIX + ConnectionType.INT.toString());
    }

    public static String getAddress(String id) {
        if (StringUtils.isNullOrEmpty(id)) {
            return null;
        }
        // The prefix is 12 characters long, so the search from index 13 skips it and the first
        // family character, and finds the dot after the family. Everything after that dot, dots
        // included, is returned in upper case. If no dot is found, indexOf gives -1, and the whole
        // id is returned in upper case.
        return id.substring(id.indexOf(".", 13) + 1).toUpperCase();
    }
}
