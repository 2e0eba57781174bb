/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

	private final long startMillis;

	private final long endMillis;

	private final List<DataType> dataTypes;

	private DataReadRequest(Builder builder) {
		this.startMillis = builder.startMillis;
		this.endMillis = builder.endMillis;
		this.dataTypes = builder.dataTypes;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	public List<DataType> getDataTypes() {
		return dataTypes;
	}

	public static final class Builder {
		private long startMillis;
		private long endMillis;
		private final List<DataType> dataTypes = new ArrayList<DataType>();

		public Builder setTimeRange(long start, long end, TimeUnit unit) {
			this.startMillis = unit.toMillis(start);
			this.endMillis = unit.toMillis(end);
			return this;
		}

		public Builder read(DataType dataType) {
			dataTypes.add(dataType);
			return this;
		}

		public DataReadRequest build() {
			return new DataReadRequest(this);
		}
	}
}
