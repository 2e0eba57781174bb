/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SessionReadResult {

	private final Status status;

	private final Map<Session, List<DataSet>> sessionDataSets;

	/** The sessions in the order of the map, each with its data sets. */
	public SessionReadResult(Status status, Map<Session, List<DataSet>> sessionDataSets) {
		this.status = status;
		this.sessionDataSets = sessionDataSets;
	}

	public Status getStatus() {
		return status;
	}

	public List<Session> getSessions() {
		return new ArrayList<Session>(sessionDataSets.keySet());
	}

	/** The data sets read for one of this result's sessions; none for another session. */
	public List<DataSet> getDataSet(Session session) {
		List<DataSet> dataSets = sessionDataSets.get(session);
		return dataSets != null ? dataSets : new ArrayList<DataSet>();
	}
}
