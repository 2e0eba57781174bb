/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {

	private final DataSource dataSource;

	private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

	private DataSet(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public static DataSet create(DataSource dataSource) {
		return new DataSet(dataSource);
	}

	/** A new point of this set's source; add() puts it in the set. */
	public DataPoint createDataPoint() {
		return new DataPoint(dataSource);
	}

	public void add(DataPoint dataPoint) {
		dataPoints.add(dataPoint);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public DataType getDataType() {
		return dataSource.getDataType();
	}

	public List<DataPoint> getDataPoints() {
		return Collections.unmodifiableList(dataPoints);
	}
}
