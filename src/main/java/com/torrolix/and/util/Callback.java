package com.torrolix.and.util;

/**
 * The order in which onStart, accept and onFinish are called is up to the caller.
 */
public interface Callback<T> {

	void onStart();
	
	boolean accept(T rec);
	
	void onFinish();
}
