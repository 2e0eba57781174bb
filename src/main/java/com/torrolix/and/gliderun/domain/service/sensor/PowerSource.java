/*
 * Anything that can report a current power reading as an int.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public interface PowerSource {

	int getPower();
}
