/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

	public enum ValuePosition {
		INSIDE_SLICE, OUTSIDE_SLICE
	}

	private float sliceSpace;

	private ValuePosition yValuePosition = ValuePosition.INSIDE_SLICE;

	private float valueLinePart1OffsetPercentage = 75f;

	private float valueLinePart1Length = 0.3f;

	private float valueLinePart2Length = 0.4f;

	public PieDataSet(List<PieEntry> values, String label) {
		super(values, label);
	}

	public void setSliceSpace(float space) {
		sliceSpace = space;
	}

	public void setYValuePosition(ValuePosition position) {
		yValuePosition = position;
	}

	public void setValueLinePart1OffsetPercentage(float percentage) {
		valueLinePart1OffsetPercentage = percentage;
	}

	public void setValueLinePart1Length(float length) {
		valueLinePart1Length = length;
	}

	public void setValueLinePart2Length(float length) {
		valueLinePart2Length = length;
	}
}
