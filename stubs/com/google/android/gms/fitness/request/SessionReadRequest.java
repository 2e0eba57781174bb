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

public final class SessionReadRequest {

	private final String sessionId;

	private final long startMillis;

	private final long endMillis;

	private final List<DataType> dataTypes;

	private SessionReadRequest(Builder builder) {
		this.sessionId = builder.sessionId;
		this.startMillis = builder.startMillis;
		this.endMillis = builder.endMillis;
		this.dataTypes = builder.dataTypes;
	}

	/** The one session to read, or null for every session in the interval. */
	public String getSessionId() {
		return sessionId;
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
		private String sessionId;
		private long startMillis;
		private long endMillis;
		private final List<DataType> dataTypes = new ArrayList<DataType>();

		public Builder setSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
			this.startMillis = unit.toMillis(startTime);
			this.endMillis = unit.toMillis(endTime);
			return this;
		}

		public Builder read(DataType dataType) {
			dataTypes.add(dataType);
			return this;
		}

		/** The store is local, so there is no server to ask as well. */
		public Builder enableServerQueries() {
			return this;
		}

		public SessionReadRequest build() {
			return new SessionReadRequest(this);
		}
	}
}
