/*
 * States a session can be in: stopped, starting, started or paused.
 */
package com.torrolix.and.gliderun.domain.entity;

public enum SessionState {
    STOPPED,
    STARTED,
    PAUSED,
    STARTING
}
