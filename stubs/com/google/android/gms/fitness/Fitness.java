/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps all data in one static store, so every client and every API here share it, and nothing
 * outlives the process, unlike Google Fit, which keeps the data on its server for the user's
 * account.
 */
public final class Fitness {

	public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");
	public static final Api SENSORS_API = new Api("Fitness.SENSORS_API");
	public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
	public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");

	private static final Store STORE = new Store();

	public static final HistoryApi HistoryApi = STORE;
	public static final SessionsApi SessionsApi = STORE;
	public static final SensorsApi SensorsApi = new SensorsApi() {
	};

	private Fitness() {
	}

	/**
	 * Keeps every inserted data point and session. A data point belongs to a time range when its
	 * timestamp (its end) lies in it; a session when it overlaps the range. A session's data is the
	 * data of the session's interval, whichever insert brought it.
	 */
	static final class Store implements HistoryApi, SessionsApi {

		private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

		/** By identifier: inserting a session again replaces it. */
		private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();

		private static boolean inRange(DataPoint dataPoint, long startMillis, long endMillis) {
			long time = dataPoint.getTimestamp(TimeUnit.MILLISECONDS);
			return time >= startMillis && time <= endMillis;
		}

		private List<DataSet> read(List<DataType> dataTypes, long startMillis, long endMillis) {
			List<DataSet> dataSets = new ArrayList<DataSet>();
			for (DataType dataType : dataTypes) {
				DataSet dataSet = DataSet.create(new DataSource.Builder().setDataType(dataType).build());
				for (DataPoint dataPoint : dataPoints) {
					if (dataPoint.getDataType().equals(dataType) && inRange(dataPoint, startMillis, endMillis)) {
						dataSet.add(dataPoint);
					}
				}
				dataSets.add(dataSet);
			}
			return dataSets;
		}

		@Override
		public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
			dataPoints.addAll(dataSet.getDataPoints());
			return new PendingResult<Status>(Status.SUCCESS);
		}

		@Override
		public synchronized PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request) {
			long start = request.getStartTime(TimeUnit.MILLISECONDS);
			long end = request.getEndTime(TimeUnit.MILLISECONDS);
			if (request.deleteAllData()) {
				for (Iterator<DataPoint> it = dataPoints.iterator(); it.hasNext();) {
					if (inRange(it.next(), start, end)) {
						it.remove();
					}
				}
			}
			if (request.deleteAllSessions()) {
				for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
					Session session = it.next();
					if (session.getStartTime(TimeUnit.MILLISECONDS) >= start && session.getEndTime(TimeUnit.MILLISECONDS) <= end) {
						it.remove();
					}
				}
			}
			return new PendingResult<Status>(Status.SUCCESS);
		}

		@Override
		public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
			List<DataSet> dataSets = read(request.getDataTypes(), request.getStartTime(TimeUnit.MILLISECONDS),
					request.getEndTime(TimeUnit.MILLISECONDS));
			// The list of buckets is always empty here, and the data comes back only as plain data
			// sets, whereas Google Fit answers a request that asks for bucketed or aggregated data
			// with filled buckets.
			return new PendingResult<DataReadResult>(new DataReadResult(Status.SUCCESS, dataSets, new ArrayList<Bucket>()));
		}

		@Override
		public synchronized PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
			Session session = request.getSession().withAppPackageName(client.getContext().getPackageName());
			sessions.put(session.getIdentifier(), session);
			for (DataSet dataSet : request.getDataSets()) {
				dataPoints.addAll(dataSet.getDataPoints());
			}
			return new PendingResult<Status>(Status.SUCCESS);
		}

		@Override
		public synchronized PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request) {
			long start = request.getStartTime(TimeUnit.MILLISECONDS);
			long end = request.getEndTime(TimeUnit.MILLISECONDS);
			Map<Session, List<DataSet>> result = new LinkedHashMap<Session, List<DataSet>>();
			for (Session session : sessions.values()) {
				long sessionStart = session.getStartTime(TimeUnit.MILLISECONDS);
				long sessionEnd = session.getEndTime(TimeUnit.MILLISECONDS);
				if (sessionStart <= end && sessionEnd >= start
						&& (request.getSessionId() == null || request.getSessionId().equals(session.getIdentifier()))) {
					result.put(session, read(request.getDataTypes(), sessionStart, sessionEnd));
				}
			}
			return new PendingResult<SessionReadResult>(new SessionReadResult(Status.SUCCESS, result));
		}
	}
}
