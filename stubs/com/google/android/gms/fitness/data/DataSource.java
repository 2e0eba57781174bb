/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.data;

import android.content.Context;

public final class DataSource {

	public static final int TYPE_RAW = 0;

	private final String appPackageName;

	private final DataType dataType;

	private final String name;

	private final int type;

	private DataSource(Builder builder) {
		this.appPackageName = builder.appPackageName;
		this.dataType = builder.dataType;
		this.name = builder.name;
		this.type = builder.type;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public String getName() {
		return name;
	}

	public static final class Builder {
		private String appPackageName;
		private DataType dataType;
		private String name;
		private int type = TYPE_RAW;

		public Builder setAppPackageName(Context context) {
			this.appPackageName = context.getPackageName();
			return this;
		}

		public Builder setDataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setType(int type) {
			this.type = type;
			return this;
		}

		public DataSource build() {
			return new DataSource(this);
		}
	}
}
