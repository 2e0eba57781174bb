/*
 * Stand-in for Google Play services (common), whose client libraries only talk to the Google Play
 * services app, which these machines don't have. A client connects at once and calls its
 * connection callbacks. Written from the callers in this project.
 */
package com.google.android.gms.common;

public final class Scopes {

	public static final String FITNESS_ACTIVITY_READ_WRITE = "https://www.googleapis.com/auth/fitness.activity.write";
	public static final String FITNESS_BODY_READ_WRITE = "https://www.googleapis.com/auth/fitness.body.write";
	public static final String FITNESS_LOCATION_READ_WRITE = "https://www.googleapis.com/auth/fitness.location.write";
	public static final String FITNESS_NUTRITION_READ_WRITE = "https://www.googleapis.com/auth/fitness.nutrition.write";

	private Scopes() {
	}
}
