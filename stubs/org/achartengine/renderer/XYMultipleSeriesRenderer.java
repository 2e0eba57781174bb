/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a chart of x/y series. Each series is drawn against one of scaleNumber scales,
 * each with its own axis ranges, y axis and y labels; a scale outside 0..scaleNumber-1 throws
 * ArrayIndexOutOfBoundsException. An axis bound not set yet reads Double.MAX_VALUE as minimum and
 * -Double.MAX_VALUE as maximum, so Math.min and Math.max widen it from the first value on.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

	private final double[] minX;

	private final double[] maxX;

	private final double[] minY;

	private final double[] maxY;

	private final int[] gridColors;

	private final Paint.Align[] yLabelsAlign;

	private final Paint.Align[] yAxisAlign;

	private final int[] yAxisOffsets;

	private final int[] yLabelsColors;

	private final NumberFormat[] yLabelFormats;

	private final Map<Double, String> xTextLabels = new HashMap<>();

	private float axisTitleTextSize = 12;

	private int xLabels = 5;

	private double barSpacing;

	private int marginsColor;

	private double[] panLimits;

	private float xLabelsAngle;

	private float pointSize = 3;

	private Paint.Align xLabelsAlign = Paint.Align.CENTER;

	private int xLabelsColor;

	private NumberFormat xLabelFormat;

	private float barWidth = -1;

	public XYMultipleSeriesRenderer(int scaleNumber) {
		minX = new double[scaleNumber];
		maxX = new double[scaleNumber];
		minY = new double[scaleNumber];
		maxY = new double[scaleNumber];
		Arrays.fill(minX, Double.MAX_VALUE);
		Arrays.fill(maxX, -Double.MAX_VALUE);
		Arrays.fill(minY, Double.MAX_VALUE);
		Arrays.fill(maxY, -Double.MAX_VALUE);
		gridColors = new int[scaleNumber];
		yLabelsAlign = new Paint.Align[scaleNumber];
		yAxisAlign = new Paint.Align[scaleNumber];
		yAxisOffsets = new int[scaleNumber];
		yLabelsColors = new int[scaleNumber];
		yLabelFormats = new NumberFormat[scaleNumber];
	}

	public int getScalesCount() {
		return minX.length;
	}

	public void setXAxisMin(double min, int scale) {
		minX[scale] = min;
	}

	public double getXAxisMin(int scale) {
		return minX[scale];
	}

	public void setXAxisMax(double max, int scale) {
		maxX[scale] = max;
	}

	public double getXAxisMax(int scale) {
		return maxX[scale];
	}

	public void setYAxisMin(double min, int scale) {
		minY[scale] = min;
	}

	public double getYAxisMin(int scale) {
		return minY[scale];
	}

	public void setYAxisMax(double max, int scale) {
		maxY[scale] = max;
	}

	public double getYAxisMax(int scale) {
		return maxY[scale];
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	/** The number of numeric labels on the x axis; 0 leaves only the text labels. */
	public void setXLabels(int count) {
		xLabels = count;
	}

	/** A text shown on the x axis at x. */
	public synchronized void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public synchronized void clearXTextLabels() {
		xTextLabels.clear();
	}

	/** The space between the bars at one x, as a share of a bar's width. */
	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	/** Panning stays within minimum x, maximum x, minimum y and maximum y. */
	public void setPanLimits(double[] panLimits) {
		this.panLimits = panLimits;
	}

	public void setXLabelsAngle(float angle) {
		xLabelsAngle = angle;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setGridColor(int color, int scale) {
		gridColors[scale] = color;
	}

	public void setXLabelsAlign(Paint.Align align) {
		xLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align, int scale) {
		yLabelsAlign[scale] = align;
	}

	public void setYAxisAlign(Paint.Align align, int scale) {
		yAxisAlign[scale] = align;
	}

	/**
	 * Not in upstream AChartEngine (the app's build): moves the scale's y axis sideways by offset
	 * pixels, so that several axes on one side stand apart.
	 */
	public void setYAxisOffset(int offset, int scale) {
		yAxisOffsets[scale] = offset;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public void setYLabelsColor(int scale, int color) {
		yLabelsColors[scale] = color;
	}

	public void setXLabelFormat(NumberFormat format) {
		xLabelFormat = format;
	}

	public void setYLabelFormat(NumberFormat format, int scale) {
		yLabelFormats[scale] = format;
	}

	/** The bars' width in pixels; -1 lets the chart work it out. */
	public void setBarWidth(float width) {
		barWidth = width;
	}
}
