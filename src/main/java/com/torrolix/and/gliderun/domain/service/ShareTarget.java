/*
 * Share destinations, each tagged with a short extension string such as gpx or kml.
 */
package com.torrolix.and.gliderun.domain.service;

public enum ShareTarget {

    GPX_MESSAGE("gpx"), KML_MESSAGE("kml"), TWITTER("tw"), GOOGLE_PLUS("gp");

    public final String extension;

    ShareTarget(String extension) {
        this.extension = extension;
    }
}
