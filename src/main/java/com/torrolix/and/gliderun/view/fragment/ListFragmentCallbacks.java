/*
 * Declares two callbacks with no arguments: one for when a list fragment's data has been refreshed
 * and one for when it has been cleared.
 */
package com.torrolix.and.gliderun.view.fragment;

public interface ListFragmentCallbacks {
	void onDataRefreshed();

	void onDataCleared();
}
