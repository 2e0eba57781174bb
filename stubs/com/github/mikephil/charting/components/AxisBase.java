/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** An axis: its range when set, formatter, limit lines and what is drawn of it. */
public abstract class AxisBase extends ComponentBase {

	private IAxisValueFormatter valueFormatter;

	private final List<LimitLine> limitLines = new ArrayList<LimitLine>();

	private boolean customAxisMin;

	private boolean customAxisMax;

	private float axisMinimum;

	private float axisMaximum;

	private boolean drawGridLines = true;

	private boolean drawAxisLine = true;

	private boolean drawLabels = true;

	private int labelCount = 6;

	private boolean forceLabels;

	private float granularity = 1f;

	private boolean centerAxisLabels;

	public IAxisValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public void setValueFormatter(IAxisValueFormatter formatter) {
		valueFormatter = formatter;
	}

	public void addLimitLine(LimitLine limitLine) {
		limitLines.add(limitLine);
	}

	public void removeAllLimitLines() {
		limitLines.clear();
	}

	public List<LimitLine> getLimitLines() {
		return limitLines;
	}

	public void setAxisMinimum(float min) {
		customAxisMin = true;
		axisMinimum = min;
	}

	public void setAxisMaximum(float max) {
		customAxisMax = true;
		axisMaximum = max;
	}

	public float getAxisMinimum() {
		return axisMinimum;
	}

	public float getAxisMaximum() {
		return axisMaximum;
	}

	public void resetAxisMinimum() {
		customAxisMin = false;
	}

	public void resetAxisMaximum() {
		customAxisMax = false;
	}

	/** The range is the data's where no minimum or maximum was set. */
	void calculate(float dataMin, float dataMax) {
		if (!customAxisMin) {
			axisMinimum = dataMin;
		}
		if (!customAxisMax) {
			axisMaximum = dataMax;
		}
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}

	public void setDrawLabels(boolean enabled) {
		drawLabels = enabled;
	}

	public void setLabelCount(int count) {
		labelCount = count;
	}

	public void setLabelCount(int count, boolean force) {
		labelCount = count;
		forceLabels = force;
	}

	public void setGranularity(float granularity) {
		this.granularity = granularity;
	}

	public void setCenterAxisLabels(boolean enabled) {
		centerAxisLabels = enabled;
	}
}
