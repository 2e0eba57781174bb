/*
 * Kinds of source a track's data can come from.
 */
package com.torrolix.and.gliderun.domain.entity;

public enum TrackDataProvider {
    local,
    local_global,
    external_import,
    external_walkjogrun,
    external_gfit,
    external_fitnessyncer
}
