/*
 * Stand-in for Google Play services (common), whose client libraries only talk to the Google Play
 * services app, which these machines don't have. A client connects at once and calls its
 * connection callbacks. Written from the callers in this project.
 */
package com.google.android.gms.common.api;

/** Names an API that a client is built with. */
public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
