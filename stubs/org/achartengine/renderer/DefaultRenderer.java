/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** The settings of a whole chart, and the renderers of its series. */
public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<>();

	private float chartTitleTextSize = 15;

	private int backgroundColor;

	private boolean applyBackgroundColor;

	private boolean showLabels = true;

	private float labelsTextSize = 10;

	private boolean showLegend = true;

	private float legendTextSize = 12;

	private boolean fitLegend;

	private boolean showGridX;

	private boolean showGridY;

	private boolean antialiasing = true;

	private int legendHeight;

	private int[] margins = {20, 30, 10, 20};

	private boolean panEnabled = true;

	private boolean zoomEnabled = true;

	private boolean zoomButtonsVisible;

	private boolean clickEnabled;

	private int selectableBuffer = 15;

	private boolean inScroll;

	/** Puts the series' renderer at index, the index of its series in the dataset. */
	public void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
		seriesRenderers.add(index, renderer);
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setFitLegend(boolean fit) {
		fitLegend = fit;
	}

	public void setShowGridX(boolean show) {
		showGridX = show;
	}

	public void setShowGridY(boolean show) {
		showGridY = show;
	}

	public void setAntialiasing(boolean antialiasing) {
		this.antialiasing = antialiasing;
	}

	/** The legend's height in pixels; 0 lets it take what it needs. */
	public void setLegendHeight(int height) {
		legendHeight = height;
	}

	/** Top, left, bottom and right margins in pixels. */
	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setPanEnabled(boolean enabled) {
		panEnabled = enabled;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	/** How far, in pixels, a touch may fall from a point and still select it. */
	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}

	/** True when the chart stands in a scrolling parent. */
	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}
}
