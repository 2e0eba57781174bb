/*
 * Callbacks for streaming a track into an export format: open binds an output stream, then start
 * and end pairs for the document, lap, track and folder bracket the track points and waypoints.
 * The KML and TCX writers ignore any call made while their writer is null.
 */
package com.torrolix.and.gliderun.domain.service.export;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackWayPoint;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public interface TrackExporter {

    void flush();

    void startDocument(TrackActivity track);

    void startLap(TrackActivity track, TrackPoint locationFixed);

    void endLap(TrackActivity track, TrackPoint locationFixed, CharSequence label);

    void writeTrackPoint(TrackPoint logPoint);

    void writeWaypoint(TrackWayPoint trackWayPoint);

    void open(OutputStream output) throws UnsupportedEncodingException;

    void endDocument();

    void endTrack();

    void startTrack();

    void endFolder();

    void startFolder();
}
