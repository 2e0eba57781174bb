/*
 * Receiver that sensors report to. It combines message, distance, status and value listeners and
 * adds callbacks for location, speed and cadence deltas, status messages, power summaries and
 * state changes, tagged with the sensor's config id where an id is passed. Sensors also ask it
 * whether listeners exist, whether sensors are busy and whether connection toasts are on.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

import android.location.Location;

import com.torrolix.and.gliderun.domain.service.MessageListener;
import com.torrolix.and.gliderun.domain.service.StatusListener;
import com.torrolix.and.gliderun.domain.service.ValueListener;

public interface SensorHost extends MessageListener, SensorRecorder, StatusListener, ValueListener {

	void onLocation(Location location);

	void onSpeed(double speed , int revolutionsDiff, double cadenceRpm, int eventsDiff, String id);

	void onStatusMessage(int value,int percentDiff, String id);

	void onCoordinates(double speed, double cadence, double power);

	void onSummary(double power,long revolutionsCrank, long cadenceCrank, int eventsCrank, double powerBalance, String id);

	boolean areSensorsBusy();

	void onSensorStateChanged(SensorState newState, SensorState oldState, String id);

	boolean hasSummaryListeners();

	boolean isConnectionToastEnabled();

	boolean hasStatusListeners();
}
