/*
 * Contract for objects refreshed through a single no-argument update call.
 */
package com.torrolix.and.gliderun.domain;

public interface Updatable {
    void update();
}
