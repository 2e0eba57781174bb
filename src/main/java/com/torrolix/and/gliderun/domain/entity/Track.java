/*
 * Source details of a track: its data creator, provider kind and provider URL.
 */
package com.torrolix.and.gliderun.domain.entity;

public interface Track {
    String getDataCreator();

    TrackDataProvider getDataProvider();

    String getDataProviderUrl();
}
