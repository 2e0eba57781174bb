/*
 * Contract for a sensor whose syncing can be switched on, started, reset and queried for progress
 * and last activity.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public interface ManagedSensor {
	void startSync();

	String getSyncSummary();

	boolean isSyncEnabled();

	long getLastActivityUpdate();

	void setSyncEnabled(boolean autoReconnect);

	void resetSync();

	boolean isSyncing();
}
