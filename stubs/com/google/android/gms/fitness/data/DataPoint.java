/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * A reading of one data type: an interval (start to end) or an instant, whose timestamp is its end
 * and, with no interval set, its start as well.
 */
public final class DataPoint {

	private final DataSource dataSource;

	private final Value[] values;

	private long startNanos = -1;

	private long endNanos;

	DataPoint(DataSource dataSource) {
		this.dataSource = dataSource;
		this.values = new Value[dataSource.getDataType().getFields().size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = new Value();
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public DataType getDataType() {
		return dataSource.getDataType();
	}

	public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
		startNanos = unit.toNanos(startTime);
		endNanos = unit.toNanos(endTime);
		return this;
	}

	public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
		endNanos = unit.toNanos(timestamp);
		return this;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startNanos >= 0 ? startNanos : endNanos, TimeUnit.NANOSECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endNanos, TimeUnit.NANOSECONDS);
	}

	public long getTimestamp(TimeUnit unit) {
		return unit.convert(endNanos, TimeUnit.NANOSECONDS);
	}

	/** The value of one of this data type's fields; another field throws. */
	public Value getValue(Field field) {
		int index = getDataType().getFields().indexOf(field);
		if (index < 0) {
			throw new IllegalArgumentException(field + " is not a field of " + getDataType());
		}
		return values[index];
	}
}
