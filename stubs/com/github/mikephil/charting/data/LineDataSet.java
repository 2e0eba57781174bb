/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

	public enum Mode {
		LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER
	}

	private Mode mode = Mode.LINEAR;

	private boolean drawFilled;

	private Drawable fillDrawable;

	private int fillColor = 0xff8ceaff;

	private int fillAlpha = 85;

	private float lineWidth = 1f;

	private boolean drawCircles = true;

	public LineDataSet(List<Entry> values, String label) {
		super(values, label);
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setDrawFilled(boolean filled) {
		drawFilled = filled;
	}

	public void setFillDrawable(Drawable drawable) {
		fillDrawable = drawable;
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

	public void setDrawCircles(boolean enabled) {
		drawCircles = enabled;
	}
}
