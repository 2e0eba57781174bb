/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

/** A chart with an x axis and a left and a right y axis, whose ranges follow the data unless set. */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

	private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);

	private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);

	private boolean pinchZoom;

	private boolean scaleXEnabled = true;

	private boolean scaleYEnabled = true;

	private boolean dragEnabled = true;

	private boolean drawGridBackground;

	private boolean drawBorders;

	public BarLineChartBase(Context context) {
		super(context);
	}

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public YAxis getAxis(YAxis.AxisDependency axis) {
		return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
	}

	public void setPinchZoom(boolean enabled) {
		pinchZoom = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		scaleXEnabled = enabled;
		scaleYEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public void setDrawBorders(boolean enabled) {
		drawBorders = enabled;
	}
}
