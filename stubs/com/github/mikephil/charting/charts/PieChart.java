/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends PieRadarChartBase<PieData> {

	private CharSequence centerText = "";

	private boolean drawCenterText = true;

	private boolean drawEntryLabels = true;

	private boolean drawHole = true;

	private float holeRadius = 50f;

	private float transparentCircleRadius = 55f;

	private int transparentCircleColor = 0xffffffff;

	private int transparentCircleAlpha = 100;

	private boolean usePercentValues;

	public PieChart(Context context) {
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CharSequence getCenterText() {
		return centerText;
	}

	public void setCenterText(CharSequence text) {
		centerText = text == null ? "" : text;
	}

	public void setDrawCenterText(boolean enabled) {
		drawCenterText = enabled;
	}

	public void setDrawEntryLabels(boolean enabled) {
		drawEntryLabels = enabled;
	}

	public void setDrawHoleEnabled(boolean enabled) {
		drawHole = enabled;
	}

	public float getHoleRadius() {
		return holeRadius;
	}

	public void setHoleRadius(float percent) {
		holeRadius = percent;
	}

	public void setTransparentCircleRadius(float percent) {
		transparentCircleRadius = percent;
	}

	public void setTransparentCircleColor(int color) {
		transparentCircleColor = color;
	}

	public void setTransparentCircleAlpha(int alpha) {
		transparentCircleAlpha = alpha;
	}

	public void setUsePercentValues(boolean enabled) {
		usePercentValues = enabled;
	}
}
