/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

/** The view that shows a chart. */
public class GraphicalView extends View {

	private final AbstractChart chart;

	private final Paint paint = new Paint();

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		this.chart = chart;
	}

	public AbstractChart getChart() {
		return chart;
	}

	/** The plain box shows no points, so no touch falls on one: always null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		return null;
	}

	/** Redraws the chart; callable from any thread. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
	}
}
