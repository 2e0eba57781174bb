/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets of one chart; the value settings apply to all of them. */
public abstract class ChartData<T extends IDataSet> {

	protected final List<T> dataSets;

	public ChartData(List<T> dataSets) {
		this.dataSets = dataSets;
	}

	@SafeVarargs
	public ChartData(T... dataSets) {
		this(new ArrayList<T>(Arrays.asList(dataSets)));
	}

	public List<T> getDataSets() {
		return dataSets;
	}

	public int getDataSetCount() {
		return dataSets.size();
	}

	public T getDataSetByIndex(int index) {
		return dataSets.get(index);
	}

	public int getEntryCount() {
		int count = 0;
		for (T set : dataSets) {
			count += set.getEntryCount();
		}
		return count;
	}

	public float getYMin() {
		float min = Float.MAX_VALUE;
		for (T set : dataSets) {
			min = Math.min(min, set.getYMin());
		}
		return min;
	}

	public float getYMax() {
		float max = -Float.MAX_VALUE;
		for (T set : dataSets) {
			max = Math.max(max, set.getYMax());
		}
		return max;
	}

	/** Empties every data set and keeps the sets. */
	public void clearValues() {
		for (T set : dataSets) {
			set.clear();
		}
	}

	public void setDrawValues(boolean enabled) {
		for (T set : dataSets) {
			set.setDrawValues(enabled);
		}
	}

	public void setValueFormatter(IValueFormatter formatter) {
		for (T set : dataSets) {
			set.setValueFormatter(formatter);
		}
	}

	public void setValueTextSize(float size) {
		for (T set : dataSets) {
			set.setValueTextSize(size);
		}
	}

	public void setValueTextColor(int color) {
		for (T set : dataSets) {
			set.setValueTextColor(color);
		}
	}

	public void setHighlightEnabled(boolean enabled) {
		for (T set : dataSets) {
			set.setHighlightEnabled(enabled);
		}
	}
}
