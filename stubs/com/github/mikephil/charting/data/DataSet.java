/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries with its colours and value settings. */
public abstract class DataSet<T extends Entry> implements IDataSet {

	protected final List<T> values;

	private String label;

	private final List<Integer> colors = new ArrayList<Integer>();

	private boolean drawValues = true;

	private boolean highlightEnabled = true;

	private IValueFormatter valueFormatter;

	private float valueTextSize = 17f;

	private int valueTextColor = 0xff000000;

	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

	public DataSet(List<T> values, String label) {
		this.values = values != null ? values : new ArrayList<T>();
		this.label = label;
		colors.add(0xff8ceaff);
	}

	public List<T> getValues() {
		return values;
	}

	@Override
	public int getEntryCount() {
		return values.size();
	}

	public T getEntryForIndex(int index) {
		return values.get(index);
	}

	@Override
	public float getYMin() {
		float min = Float.MAX_VALUE;
		for (T entry : values) {
			min = Math.min(min, entry.getY());
		}
		return min;
	}

	@Override
	public float getYMax() {
		float max = -Float.MAX_VALUE;
		for (T entry : values) {
			max = Math.max(max, entry.getY());
		}
		return max;
	}

	public boolean addEntry(T entry) {
		return values.add(entry);
	}

	@Override
	public void clear() {
		values.clear();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<Integer> getColors() {
		return colors;
	}

	public void setColor(int color) {
		colors.clear();
		colors.add(color);
	}

	/**
	 * This stub copies the given colours into its own list, whereas MPAndroidChart keeps the
	 * caller's list itself, so later changes to that list are not seen here.
	 */
	public void setColors(List<Integer> colors) {
		this.colors.clear();
		this.colors.addAll(colors);
	}

	public void setColors(int... colors) {
		this.colors.clear();
		for (int color : colors) {
			this.colors.add(color);
		}
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}

	@Override
	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public boolean isHighlightEnabled() {
		return highlightEnabled;
	}

	@Override
	public void setHighlightEnabled(boolean enabled) {
		highlightEnabled = enabled;
	}

	public IValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	@Override
	public void setValueFormatter(IValueFormatter formatter) {
		valueFormatter = formatter;
	}

	/**
	 * The size is stored as given; MPAndroidChart converts it from dp to pixels before storing it.
	 */
	@Override
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	@Override
	public void setValueTextColor(int color) {
		valueTextColor = color;
	}

	public YAxis.AxisDependency getAxisDependency() {
		return axisDependency;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		axisDependency = dependency;
	}
}
