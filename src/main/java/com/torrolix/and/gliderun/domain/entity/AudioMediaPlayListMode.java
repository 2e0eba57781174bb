/*
 * Enumerates the play modes a playlist can be set to.
 */
package com.torrolix.and.gliderun.domain.entity;

public enum AudioMediaPlayListMode {
    ORDERED,
    ORDERED_LOOP
}
