/*
 * Abstract Runnable carrying a public cancelled flag for implementations to set and check.
 */
package com.torrolix.and.util;

public abstract class Task implements Runnable {

	public boolean cancelled;
}
