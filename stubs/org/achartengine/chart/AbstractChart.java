/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AbstractChart {

	/** Draws the chart's area as a plain outlined box. */
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width - 1, y + height - 1, paint);
	}
}
