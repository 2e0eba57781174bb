/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

	private String[] stackLabels = new String[0];

	public BarDataSet(List<BarEntry> values, String label) {
		super(values, label);
	}

	public String[] getStackLabels() {
		return stackLabels;
	}

	public void setStackLabels(String[] labels) {
		stackLabels = labels;
	}
}
