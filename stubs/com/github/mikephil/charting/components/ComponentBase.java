/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

	private boolean enabled = true;

	private float xOffset = 5f;

	private float yOffset = 5f;

	private float textSize = 10f;

	private int textColor = 0xff000000;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setXOffset(float offset) {
		xOffset = offset;
	}

	public void setYOffset(float offset) {
		yOffset = offset;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float size) {
		textSize = size;
	}

	public void setTextColor(int color) {
		textColor = color;
	}
}
