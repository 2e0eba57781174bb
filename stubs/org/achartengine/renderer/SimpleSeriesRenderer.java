/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.renderer;

import java.text.NumberFormat;

/** How one series is drawn. */
public class SimpleSeriesRenderer {

	private int color;

	private NumberFormat chartValuesFormat;

	public void setColor(int color) {
		this.color = color;
	}

	/** The format of the values written beside the points; null for the default. */
	public void setChartValuesFormat(NumberFormat format) {
		chartValuesFormat = format;
	}
}
