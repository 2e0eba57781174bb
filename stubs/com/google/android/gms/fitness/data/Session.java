/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {

	private final String name;

	private final String description;

	private final String identifier;

	private final String activity;

	private final long startMillis;

	private final long endMillis;

	private final String appPackageName;

	private Session(String name, String description, String identifier, String activity, long startMillis,
			long endMillis, String appPackageName) {
		this.name = name;
		this.description = description;
		this.identifier = identifier;
		this.activity = activity;
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.appPackageName = appPackageName;
	}

	/** This session as the given app inserted it (the store in Fitness sets the app). */
	public Session withAppPackageName(String packageName) {
		return new Session(name, description, identifier, activity, startMillis, endMillis, packageName);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getActivity() {
		return activity;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public static final class Builder {
		private String name;
		private String description;
		private String identifier;
		private String activity;
		private long startMillis;
		private long endMillis;

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setIdentifier(String identifier) {
			this.identifier = identifier;
			return this;
		}

		public Builder setActivity(String activity) {
			this.activity = activity;
			return this;
		}

		public Builder setStartTime(long time, TimeUnit unit) {
			this.startMillis = unit.toMillis(time);
			return this;
		}

		public Builder setEndTime(long time, TimeUnit unit) {
			this.endMillis = unit.toMillis(time);
			return this;
		}

		public Session build() {
			return new Session(name, description, identifier, activity, startMillis, endMillis, null);
		}
	}
}
