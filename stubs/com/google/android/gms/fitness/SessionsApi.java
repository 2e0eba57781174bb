/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResult;

public interface SessionsApi {

	PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request);

	PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request);
}
