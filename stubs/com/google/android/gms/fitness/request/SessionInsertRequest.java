/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public final class SessionInsertRequest {

	private final Session session;

	private final List<DataSet> dataSets;

	private SessionInsertRequest(Builder builder) {
		this.session = builder.session;
		this.dataSets = builder.dataSets;
	}

	public Session getSession() {
		return session;
	}

	public List<DataSet> getDataSets() {
		return dataSets;
	}

	public static final class Builder {
		private Session session;
		private final List<DataSet> dataSets = new ArrayList<DataSet>();

		public Builder setSession(Session session) {
			this.session = session;
			return this;
		}

		public Builder addDataSet(DataSet dataSet) {
			dataSets.add(dataSet);
			return this;
		}

		public SessionInsertRequest build() {
			return new SessionInsertRequest(this);
		}
	}
}
