/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {

	public enum LimitLabelPosition {
		LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
	}

	private final float limit;

	private String label = "";

	private int lineColor = 0xffed5b5b;

	private float lineWidth = 2f;

	private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

	public LimitLine(float limit) {
		this.limit = limit;
	}

	public LimitLine(float limit, String label) {
		this.limit = limit;
		this.label = label;
	}

	public float getLimit() {
		return limit;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLineColor(int color) {
		lineColor = color;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setLabelPosition(LimitLabelPosition position) {
		labelPosition = position;
	}
}
