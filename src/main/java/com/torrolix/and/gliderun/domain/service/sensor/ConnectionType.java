/*
 * Transport kinds a sensor can report through getConnectionType.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public enum ConnectionType {
	BT,BTLE,INT,ANT,ANT2;
}
