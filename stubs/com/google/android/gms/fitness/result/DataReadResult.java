/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.List;

public final class DataReadResult {

	private final Status status;

	private final List<DataSet> dataSets;

	private final List<Bucket> buckets;

	public DataReadResult(Status status, List<DataSet> dataSets, List<Bucket> buckets) {
		this.status = status;
		this.dataSets = dataSets;
		this.buckets = buckets;
	}

	public Status getStatus() {
		return status;
	}

	/** One data set a requested data type, when the read asked for no buckets. */
	public List<DataSet> getDataSets() {
		return dataSets;
	}

	public List<Bucket> getBuckets() {
		return buckets;
	}
}
