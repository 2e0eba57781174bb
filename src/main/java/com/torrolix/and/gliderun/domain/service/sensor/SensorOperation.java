/*
 * Base for a sensor operation: execute runs it and onData receives bytes at an offset, doing
 * nothing by default. When lastTime is positive, toString shows the class's simple name followed
 * by the elapsed milliseconds in brackets.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public abstract class SensorOperation {
	public long lastTime;

	@Override
	public String toString() {
		return getClass().getSimpleName() + (lastTime > 0 ? "[" + (System.currentTimeMillis() - lastTime) + "]" : "");
	}

	public void onData(int offset, byte[] value) {

	}

	public abstract void execute();
}
