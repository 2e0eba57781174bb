/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;

public class RadarChart extends PieRadarChartBase<RadarData> {

	private final YAxis yAxis = new YAxis(YAxis.AxisDependency.LEFT);

	private float webLineWidth = 2.5f;

	private float webLineWidthInner = 1.5f;

	private int webColor = 0xff7a7a7a;

	private int webColorInner = 0xff7a7a7a;

	private int webAlpha = 150;

	public RadarChart(Context context) {
		super(context);
	}

	public RadarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YAxis getYAxis() {
		return yAxis;
	}

	public void setWebLineWidth(float width) {
		webLineWidth = width;
	}

	public void setWebLineWidthInner(float width) {
		webLineWidthInner = width;
	}

	public void setWebColor(int color) {
		webColor = color;
	}

	public void setWebColorInner(int color) {
		webColorInner = color;
	}

	public void setWebAlpha(int alpha) {
		webAlpha = alpha;
	}
}
