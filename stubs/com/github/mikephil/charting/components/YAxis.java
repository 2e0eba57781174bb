/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

	public enum AxisDependency {
		LEFT, RIGHT
	}

	private final AxisDependency axisDependency;

	private boolean drawZeroLine;

	public YAxis(AxisDependency axisDependency) {
		this.axisDependency = axisDependency;
	}

	public AxisDependency getAxisDependency() {
		return axisDependency;
	}

	public void setDrawZeroLine(boolean enabled) {
		drawZeroLine = enabled;
	}
}
