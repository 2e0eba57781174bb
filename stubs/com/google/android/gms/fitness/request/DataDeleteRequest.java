/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {

	private final long startMillis;

	private final long endMillis;

	private final boolean deleteAllData;

	private final boolean deleteAllSessions;

	private DataDeleteRequest(Builder builder) {
		this.startMillis = builder.startMillis;
		this.endMillis = builder.endMillis;
		this.deleteAllData = builder.deleteAllData;
		this.deleteAllSessions = builder.deleteAllSessions;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	public boolean deleteAllData() {
		return deleteAllData;
	}

	public boolean deleteAllSessions() {
		return deleteAllSessions;
	}

	public static final class Builder {
		private long startMillis;
		private long endMillis;
		private boolean deleteAllData;
		private boolean deleteAllSessions;

		public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
			this.startMillis = unit.toMillis(startTime);
			this.endMillis = unit.toMillis(endTime);
			return this;
		}

		public Builder deleteAllData() {
			this.deleteAllData = true;
			return this;
		}

		public Builder deleteAllSessions() {
			this.deleteAllSessions = true;
			return this;
		}

		public DataDeleteRequest build() {
			return new DataDeleteRequest(this);
		}
	}
}
