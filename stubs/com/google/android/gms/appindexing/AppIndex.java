/*
 * Stand-in for Google Play services (appindexing): start and end answer a successful result and
 * index nothing. Written from the callers in this project.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppIndex {

	public static final Api API = new Api("AppIndex.API");

	public static final AppIndexApi AppIndexApi = new AppIndexApi() {
		@Override
		public PendingResult<Status> start(GoogleApiClient client, Action action) {
			return new PendingResult<Status>(Status.SUCCESS);
		}

		@Override
		public PendingResult<Status> end(GoogleApiClient client, Action action) {
			return new PendingResult<Status>(Status.SUCCESS);
		}
	};

	private AppIndex() {
	}
}
