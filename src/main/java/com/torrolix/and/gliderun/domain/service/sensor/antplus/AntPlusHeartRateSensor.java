/*
 * Connects to an ANT+ heart rate device through the ANT+ plugin and reports each computed heart
 * rate to the sensor host. doConnect posts the access request to the main thread. onRequestResult
 * subscribes this object to heart rate events on the channel it receives. onNewHeartRateData
 * stores the value and forwards it only while the sensor state is ACTIVE.
 */
package com.torrolix.and.gliderun.domain.service.sensor.antplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRateSensor extends AntPlusPccSensor implements AntPlusHeartRatePcc.IHeartRateDataReceiver, SensorStatus {

    public static final String TAG7 = "e"; //$NON-NLS-1$

    /**
     * Last computed rate; it stays 0 until the first event arrives.
     */
    private int heartRate;

    /**
     * The channel is cast without a check, so it must be an AntPlusHeartRatePcc; any other type
     * throws ClassCastException.
     */
    @Override
    public final void onRequestResult(com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc channel) {
        
        ((AntPlusHeartRatePcc)channel).subscribeHeartRateDataEvent(this);
    }
    public AntPlusHeartRateSensor(TrackSensor trackSensor, SensorHost sensorStateChange, Context context) {
        super(trackSensor, sensorStateChange, context);
    }

    @Override
    public final void doConnect() {
        // State goes to CONNECTING before the request is queued, so it reads CONNECTING even while
        // the post is still pending.
        setState(SensorState.CONNECTING);

        Handler mainThread = new Handler(Looper.getMainLooper());
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // The returned handle is kept in pcc; the two callbacks are inherited from the
                // superclass.
                pcc = AntPlusHeartRatePcc.requestAccess(context, antDeviceNumber, resultCallback2, resultCallback);
            }
        };
        mainThread.post(command);
    }
    @Override
    public final String getDisplayName(Context context) {
        return context.getString(R.string.sensor_antp_heart_rate);
    }

    @Override
    public final int getHeartRate() {
        return this.heartRate;
    }

    // Heart rate data callback of the ANT+ plugin
    @Override
    public final void onNewHeartRateData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final int computedHeartRate, final long heartBeatCount, final java.math.BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
        // Value and timestamp update on every event whatever the state, so getHeartRate stays
        // current even while nothing is forwarded.
        heartRate = computedHeartRate;
        lastUpdateTime = System.currentTimeMillis();

        // Only an ACTIVE sensor notifies the listener, with this config's id attached.
        if (SensorState.ACTIVE.equals(state)) {
            listener.onStatus(computedHeartRate, config.getId());
        }
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

    @Override
    public final String getSensorName() {
        return "HeartRateAntPlus";
    }

	@Override
	public final boolean isSleepMonitorEnabled() {
		return true;
	}

    /**
     * Both setters ignore their argument, so the values reported by the isSleepMonitorEnabled and
     * isContinuousMonitorEnabled getters never change.
     */
    @Override
    public final void setSleepMonitorEnabled(boolean paused) {
    }
    @Override
    public final void setContinuousMonitorEnabled(boolean stopped) {
    }

    @Override
    public final boolean supportsPower() {
        return true;
    }

    @Override
    public final boolean hasSleepMonitor() { return false;}

    @Override
    public final boolean hasContinuousMonitor() {
        return false;
    }

    @Override
    public final boolean isContinuousMonitorEnabled() {
        return false;
    }
}
