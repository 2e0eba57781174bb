/*
 * Base lifecycle for every sensor. It holds the current SensorState, the time of the last state
 * change and a retry counter, and tells the SensorHost about each real state change using the
 * config id. reset starts a connection through the subclass's doConnect and marks the sensor
 * started. stop clears that flag and calls disconnect. Periodic checkTimeout calls drive
 * reconnects, and subclasses supply isRunnable, disconnect and doConnect plus the capability flags
 * they support.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.HtmlBuilder;
import com.torrolix.and.gliderun.domain.service.ble.BtleCommand;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.Logs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractSensor implements Sensor {
	private static final String TAG = "a";

	/**
	 * Retry ceiling used by shouldRetry: a reset plus five timed-out or lost attempts are made,
	 * six in all, before checkTimeout raises the counter to 6 and calls stop.
	 */
	protected static final int RETRY_COUNT_MAX = 6;

	public final TrackSensor config;

	public final SensorHost listener;

	private boolean started;

	/**
	 * Starts at whatever initialState returns, which is NO unless a subclass overrides it.
	 */
	public SensorState state = initialState();

	public int retryCount;

	/**
	 * Time of the latest setState call, used for the status line and as the start of the connect
	 * timeout.
	 */
	private long stateChangeTime = System.currentTimeMillis();

	public AbstractSensor(TrackSensor config, SensorHost listener) {
		this.config = config;
		this.listener = listener;
	}

	@Override
	public void appendStatus(StringBuilder result, String suffix, String prefix, boolean format, boolean first) {
		HtmlBuilder.appendPair("Last state change", TimeFormat.formatDateMedium(new Date(stateChangeTime)), suffix, prefix, result, format);
	}

	@Override
	public synchronized void reset() {
		// Clearing the counter gives a fresh set of retries; started becomes true only after
		// doConnect returns.
		retryCount = 0;
		doConnect();
		started = true;
	}

	@Override
	public List<BtleCommand> getOperations() {
		return new ArrayList<>();
	}


	@Override
	public SensorOperation createOperation(BtleCommand op) {
		Logs.logFormatted(TAG, "getSensorManagerOperation - UNIMPLEMENTED opid=%s", op);
		return null;
	}

	@Override
	public final SensorState getState() {
		return state;
	}

	public final void setState(SensorState newState) {
		// Reaching CONNECTED counts as success, so the retry budget is restored.
		if (SensorState.CONNECTED.equals(newState)) {
			retryCount = 0;
		}
		// The timestamp is refreshed on every call, even for an unchanged state, so re-entering
		// CONNECTING restarts the timeout clock.
		stateChangeTime = System.currentTimeMillis();
		SensorState oldState = state;

		// The host is told only when the state actually changes, and it receives both the new and
		// the old state.
		if (oldState == null || !oldState.equals(newState)) {
			state = newState;
			listener.onSensorStateChanged(newState, oldState, config.getId());
		}
	}

	public final void updateWaitingState() {
		// While the sensor is still enabled and under the retry limit it waits for checkTimeout to
		// retry it; otherwise it settles in DISCONNECTED.
		if (shouldRetry()) {
			setState(SensorState.CONNECTING_WAIT);
		} else {
			setState(SensorState.DISCONNECTED);
		}
	}


	@Override
	public void pushOperation(SensorOperation op) {
		Logs.logFormatted(TAG, "pushOperation - UNIMPLEMENTED");
	}

	@Override
	public final boolean isEnabled() {
		// True only between reset and stop, and only if the subclass reports it can run.
		return started && isRunnable();
	}

	public final void connectIfActive() {
		if (SensorState.ACTIVE.equals(state)) {
			setState(SensorState.CONNECTED);
		}
	}


	@Override
	public synchronized void stop() {
		// Clearing started before disconnect makes shouldRetry false, so a subclass disconnect
		// that calls updateWaitingState ends in DISCONNECTED.
		started = false;
		disconnect();
	}


	// Reconnects a sensor that timed out or was lost until the retry limit is reached
	@Override
	public void checkTimeout() {
		// Only CONNECTING, CONNECTING_WAIT and DISCONNECTED are handled; in any other state this
		// does nothing. Example: with the 30000 ms timeout, a sensor still CONNECTING 31 s after
		// its last setState gets its counter raised and a new doConnect.
		switch (state) {
			case CONNECTING:
				long elapsed = System.currentTimeMillis() - stateChangeTime;
				if (elapsed > getTimeoutMillis()) {
					retryCount++;
					if (shouldRetry()) {
						doConnect();
					} else {
						stop();
					}
				}
				break;
			case CONNECTING_WAIT:
			case DISCONNECTED:
				// Waiting or lost sensors are retried on every call, without waiting for the
				// timeout.
				retryCount++;
				if (shouldRetry()) {
					doConnect();
				} else {
					stop();
				}
				break;
		}
	}

	private boolean shouldRetry() {
		return isEnabled() && retryCount < RETRY_COUNT_MAX;
	}

	public SensorState initialState() {
		return SensorState.NO;
	}

	public String getDebugInfo() {
		return new StringBuilder(", WD=").append(isEnabled() ? "ON" : " OFF").append(" ").append(retryCount).toString();
	}

	@Override
	public boolean isConnected() {
		return state.connected;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean isAvailable() {
		return isConnected();
	}

	@Override
	public int getUpdateIntervalMillis() {
		// Defaults to the connect timeout, 30000 ms, narrowed to int.
		return (int) getTimeoutMillis();
	}

	@Override
	public void deactivate() {
	}

	public long getTimeoutMillis() {
		return 30000;
	}

	@Override
	public void release() {

	}

	// Provided by Specific

	protected abstract boolean isRunnable();

	protected abstract void disconnect();

	protected abstract void doConnect();

	@Override
	public boolean supportsHeartRate() {
		return false;
	}

	@Override
	public boolean supportsPower() {
		return false;
	}

	@Override
	public boolean supportsSpeed() {
		return false;
	}

	@Override
	public boolean supportsCadence() {
		return false;
	}

	@Override
	public boolean supportsDistance() {
		return false;
	}

	@Override
	public boolean supportsTemperature() {
		return false;
	}

	@Override
	public boolean supportsCalories() {
		return false;
	}

	@Override
	public boolean supportsBattery() {
		return false;
	}
}
