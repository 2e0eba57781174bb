/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

	private float barWidth = 0.85f;

	public BarData(BarDataSet... dataSets) {
		super(dataSets);
	}

	public BarData(List<BarDataSet> dataSets) {
		super(dataSets);
	}

	public float getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(float width) {
		barWidth = width;
	}
}
