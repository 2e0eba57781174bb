/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {

	/** How the bars of several series at one x stand: DEFAULT puts them side by side. */
	public enum Type {
		DEFAULT
	}

	protected final Type type;

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
		this.type = type;
	}
}
