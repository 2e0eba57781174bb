/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

public class Entry {

	private float x;

	private float y;

	private Object data;

	public Entry(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Entry(float x, float y, Object data) {
		this(x, y);
		this.data = data;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	protected void setY(float y) {
		this.y = y;
	}

	public Object getData() {
		return data;
	}
}
