/*
 * Export formats, each with the extension text its files use, such as ext.gpx.
 */
package com.torrolix.and.gliderun.domain.service;

public enum ExportFormat {

    GPX("gpx"), GPX_EXT("ext.gpx"), KML("kml"), KML_GE("ge.kml"), TCX("tcx");

    public final String extension;

    ExportFormat(String extension) {
        this.extension = extension;
    }
}
