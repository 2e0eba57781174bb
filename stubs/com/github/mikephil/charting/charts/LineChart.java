/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

public class LineChart extends BarLineChartBase<LineData> {

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
