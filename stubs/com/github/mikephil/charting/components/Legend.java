/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

	public enum LegendHorizontalAlignment {
		LEFT, CENTER, RIGHT
	}

	public enum LegendVerticalAlignment {
		TOP, CENTER, BOTTOM
	}

	public enum LegendOrientation {
		HORIZONTAL, VERTICAL
	}

	private LegendOrientation orientation = LegendOrientation.HORIZONTAL;

	private boolean drawInside;

	private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;

	private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;

	public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
		horizontalAlignment = alignment;
	}

	public void setVerticalAlignment(LegendVerticalAlignment alignment) {
		verticalAlignment = alignment;
	}

	public void setOrientation(LegendOrientation orientation) {
		this.orientation = orientation;
	}

	public void setDrawInside(boolean enabled) {
		drawInside = enabled;
	}
}
