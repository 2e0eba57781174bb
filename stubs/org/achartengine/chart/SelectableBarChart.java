/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.chart;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Not in upstream AChartEngine: the app's build added this bar chart, which keeps the selected
 * series and point (shown in selectedColor) and tells a listener of a new selection.
 */
public class SelectableBarChart extends BarChart {

	/** Hears of the point that a touch selected; the selection is null when none was hit. */
	public interface OnPointSelectedListener {
		void onPointSelected(SeriesSelection selection, int pointIndex);
	}

	protected final int selectedColor;

	public int selectedSeriesIndex;

	public int selectedPointIndex;

	public OnPointSelectedListener onPointSelectedListener;

	public SelectableBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type, int selectedColor) {
		super(dataset, renderer, type);
		this.selectedColor = selectedColor;
	}
}
