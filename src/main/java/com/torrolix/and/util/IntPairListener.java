/*
 * Callback receiving two int values in one call.
 */
package com.torrolix.and.util;

public interface IntPairListener {
	void onIntPair(int a, int b);
}
