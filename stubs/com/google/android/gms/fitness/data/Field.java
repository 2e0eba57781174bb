/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.data;

public final class Field {

	public static final Field FIELD_ACTIVITY = new Field("activity");
	public static final Field FIELD_STEPS = new Field("steps");
	public static final Field FIELD_RPM = new Field("rpm");
	public static final Field FIELD_DISTANCE = new Field("distance");
	public static final Field FIELD_SPEED = new Field("speed");
	public static final Field FIELD_BPM = new Field("bpm");
	public static final Field FIELD_CALORIES = new Field("calories");
	public static final Field FIELD_LATITUDE = new Field("latitude");
	public static final Field FIELD_LONGITUDE = new Field("longitude");
	public static final Field FIELD_ACCURACY = new Field("accuracy");
	public static final Field FIELD_ALTITUDE = new Field("altitude");

	private final String name;

	private Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
