/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarDataSet extends DataSet<RadarEntry> implements IRadarDataSet {

	private boolean drawFilled;

	private int fillColor = 0xff8ceaff;

	private int fillAlpha = 85;

	private float lineWidth = 2.5f;

	private boolean drawHighlightIndicators = true;

	private boolean drawHighlightCircle;

	public RadarDataSet(List<RadarEntry> values, String label) {
		super(values, label);
	}

	public void setDrawFilled(boolean filled) {
		drawFilled = filled;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public void setFillAlpha(int alpha) {
		fillAlpha = alpha;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setDrawHighlightIndicators(boolean enabled) {
		drawHighlightIndicators = enabled;
	}

	public void setDrawHighlightCircleEnabled(boolean enabled) {
		drawHighlightCircle = enabled;
	}
}
