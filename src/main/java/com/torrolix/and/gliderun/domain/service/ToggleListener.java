/*
 * Callback that reports a boolean change, passing both the previous and the current value.
 */
package com.torrolix.and.gliderun.domain.service;

public interface ToggleListener {

    void onToggle(boolean previous, boolean current);
}
