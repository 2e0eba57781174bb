/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.data;

import java.util.List;

/** The data sets of one time bucket of a read. */
public final class Bucket {

	private final List<DataSet> dataSets;

	public Bucket(List<DataSet> dataSets) {
		this.dataSets = dataSets;
	}

	public List<DataSet> getDataSets() {
		return dataSets;
	}
}
