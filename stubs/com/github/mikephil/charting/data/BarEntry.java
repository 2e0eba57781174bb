/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

/** A bar, or a stack of values whose sum is the bar's y. */
public class BarEntry extends Entry {

	private float[] yVals;

	public BarEntry(float x, float y) {
		super(x, y);
	}

	public BarEntry(float x, float[] yVals) {
		super(x, sum(yVals));
		this.yVals = yVals;
	}

	private static float sum(float[] values) {
		float sum = 0;
		for (float value : values) {
			sum += value;
		}
		return sum;
	}

	public float[] getYVals() {
		return yVals;
	}

	public boolean isStacked() {
		return yVals != null;
	}
}
