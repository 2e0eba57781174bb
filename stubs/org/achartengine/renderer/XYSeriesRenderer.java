/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

/** How one x/y series is drawn: line, points, fills and the values written beside the points. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

	/** A colour filled between the line and the part of the chart that its type names. */
	public static class FillOutsideLine {

		public enum Type {
			BOUNDS_ALL, BELOW
		}

		private final Type type;

		private int color;

		public FillOutsideLine(Type type) {
			this.type = type;
		}

		public void setColor(int color) {
			this.color = color;
		}
	}

	private final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

	private boolean fillPoints;

	private PointStyle pointStyle = PointStyle.POINT;

	private float lineWidth = 1;

	private boolean displayChartValues;

	private int displayChartValuesDistance;

	private float chartValuesTextSize;

	private Paint.Align chartValuesTextAlign = Paint.Align.CENTER;

	private float chartValuesSpacing;

	private float annotationsTextSize;

	private int annotationsColor;

	private boolean showLine = true;

	public void addFillOutsideLine(FillOutsideLine fill) {
		fillOutsideLines.add(fill);
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	/** The least distance, in pixels, between two points whose values are both written. */
	public void setDisplayChartValuesDistance(int distance) {
		displayChartValuesDistance = distance;
	}

	public void setChartValuesTextSize(float size) {
		chartValuesTextSize = size;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		chartValuesTextAlign = align;
	}

	public void setChartValuesSpacing(float spacing) {
		chartValuesSpacing = spacing;
	}

	public void setAnnotationsTextSize(float size) {
		annotationsTextSize = size;
	}

	public void setAnnotationsColor(int color) {
		annotationsColor = color;
	}

	/** Not in upstream AChartEngine (the app's build): false draws the points without the line between them. */
	public void setShowLine(boolean show) {
		showLine = show;
	}
}
