package com.torrolix.and.util;

/**
 * The order in which onStart2, accept and onFinish are called is up to the caller.
 */
public interface Callback<T> {

	void onStart2();
	
	boolean accept(T rec);
	
	void onFinish();
}
