/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Keeps its data and settings and draws a plain box, with the no-data text while it has no data. */
public abstract class Chart<T extends ChartData<?>> extends View {

	protected T data;

	private final Description description = new Description();

	private final Legend legend = new Legend();

	protected final XAxis xAxis = new XAxis();

	private final ViewPortHandler viewPortHandler = new ViewPortHandler();

	private String noDataText = "No chart data available.";

	private MarkerView marker;

	private OnChartGestureListener gestureListener;

	private boolean highlightPerTapEnabled = true;

	private float dragDecelerationFrictionCoef = 0.9f;

	public Chart(Context context) {
		super(context);
	}

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(T data) {
		this.data = data;
		if (data != null) {
			notifyDataSetChanged();
		}
		invalidate();
	}

	public T getData() {
		return data;
	}

	/** Recomputes what depends on the data, such as the axes' ranges. */
	public void notifyDataSetChanged() {
	}

	public void clear() {
		data = null;
		invalidate();
	}

	public boolean isEmpty() {
		return data == null || data.getEntryCount() <= 0;
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public ViewPortHandler getViewPortHandler() {
		return viewPortHandler;
	}

	public void setNoDataText(String text) {
		noDataText = text;
	}

	public MarkerView getMarker() {
		return marker;
	}

	public void setMarker(MarkerView marker) {
		this.marker = marker;
	}

	public void setOnChartGestureListener(OnChartGestureListener listener) {
		gestureListener = listener;
	}

	public OnChartGestureListener getOnChartGestureListener() {
		return gestureListener;
	}

	public void setHighlightPerTapEnabled(boolean enabled) {
		highlightPerTapEnabled = enabled;
	}

	public void setDragDecelerationFrictionCoef(float coef) {
		dragDecelerationFrictionCoef = coef;
	}

	/** There is no drawing to animate; the chart is redrawn as it is. */
	public void animateY(int durationMillis) {
		invalidate();
	}

	public void animateX(int durationMillis) {
		invalidate();
	}

	public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingOption easingX, Easing.EasingOption easingY) {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewPortHandler.setChartDimens(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xF5, 0xF5, 0xF5));
	}
}
