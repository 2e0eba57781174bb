/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Points sorted by x, drawn against the scale numbered scaleNumber. */
public class XYSeries {

	private final String title;

	private final int scaleNumber;

	private final List<Double> xs = new ArrayList<>();

	private final List<Double> ys = new ArrayList<>();

	private final List<String> annotations = new ArrayList<>();

	private final List<double[]> annotationPoints = new ArrayList<>();

	public XYSeries(String title, int scaleNumber) {
		this.title = title;
		this.scaleNumber = scaleNumber;
	}

	/** Adds a point after any that have the same x. */
	public synchronized void add(double x, double y) {
		int index = xs.size();
		while (index > 0 && xs.get(index - 1) > x) {
			index--;
		}
		xs.add(index, x);
		ys.add(index, y);
	}

	/** Removes the points and the annotations. */
	public synchronized void clear() {
		xs.clear();
		ys.clear();
		annotations.clear();
		annotationPoints.clear();
	}

	/** A text shown at x, y. */
	public synchronized void addAnnotation(String text, double x, double y) {
		annotations.add(text);
		annotationPoints.add(new double[]{x, y});
	}

	/** The largest y, or -Double.MAX_VALUE while the series is empty. */
	public synchronized double getMaxY() {
		return ys.isEmpty() ? -Double.MAX_VALUE : Collections.max(ys);
	}

	/** The index of a point at x, as Collections.binarySearch answers: negative when none is there. */
	public synchronized int getIndexForKey(double x) {
		return Collections.binarySearch(xs, x);
	}

	/** Not in upstream AChartEngine (the app's build): the y at x, or null when no point is at x. */
	public synchronized Double getYAt(double x) {
		int index = getIndexForKey(x);
		return index < 0 ? null : ys.get(index);
	}

	/** Not in upstream AChartEngine (the app's build): sets the y at x, adding the point when none is there. */
	public synchronized void setYAt(double x, double y) {
		int index = getIndexForKey(x);
		if (index < 0) {
			add(x, y);
		} else {
			ys.set(index, y);
		}
	}
}
