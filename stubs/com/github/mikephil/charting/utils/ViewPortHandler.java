/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.utils;

/** The chart's size and how far it may be zoomed. */
public class ViewPortHandler {

	private float chartWidth;

	private float chartHeight;

	private float maxScaleX = Float.MAX_VALUE;

	private float maxScaleY = Float.MAX_VALUE;

	public void setChartDimens(float width, float height) {
		chartWidth = width;
		chartHeight = height;
	}

	public float getChartWidth() {
		return chartWidth;
	}

	public float getChartHeight() {
		return chartHeight;
	}

	public void setMaximumScaleX(float scale) {
		maxScaleX = scale;
	}

	public void setMaximumScaleY(float scale) {
		maxScaleY = scale;
	}
}
