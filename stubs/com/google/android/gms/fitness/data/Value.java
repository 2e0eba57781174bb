/*
 * Stand-in for Google Fit (Google Play services fitness), a server reached through the Google Play
 * services app. A small store in the app's process: inserted data and sessions are kept, reads
 * answer from them by data type and time range, deletes remove them. Written from the callers in
 * this project.
 */
package com.google.android.gms.fitness.data;

/** One field's value in a data point. */
public final class Value {

	private boolean set;

	private float floatValue;

	private int intValue;

	private String stringValue;

	public boolean isSet() {
		return set;
	}

	public void setFloat(float value) {
		floatValue = value;
		set = true;
	}

	public void setInt(int value) {
		intValue = value;
		set = true;
	}

	public void setActivity(String activity) {
		stringValue = activity;
		set = true;
	}

	public float asFloat() {
		return floatValue;
	}

	public int asInt() {
		return intValue;
	}

	public String asActivity() {
		return stringValue;
	}
}
