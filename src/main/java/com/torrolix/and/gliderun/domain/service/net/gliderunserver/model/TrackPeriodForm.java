/*
 * JSON shape of a track segment's own fields, without its points. copyToTrackPeriod writes a
 * received form onto an existing TrackSegment, parses the ISO 8601 dates and keeps null sleep
 * overrides as null.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;

import java.io.Serializable;

import org.codehaus.jackson.map.util.ISO8601Utils;

public class TrackPeriodForm extends GenericJson implements Serializable {
    @Key("id") public String id;
    @Key("dateStart") public String dateStart;
    @Key("dateEnd") public String dateEnd;
    @Key("sleepOverrideStart") public String sleepOverrideStart;
    @Key("sleepOverrideEnd") public String sleepOverrideEnd;
    @Key("businessVersion") public long businessVersion;

    /**
     * dateStart and dateEnd are parsed without a null guard, so both must be present.
     */
    public static void copyToTrackPeriod(TrackPeriodForm from, TrackSegment to){
        to.gliderunSyncId = from.id;
        to.dateStart = ISO8601Utils.parse(from.dateStart);
        to.dateEnd = ISO8601Utils.parse(from.dateEnd);
        to.sleepOverrideStart = from.sleepOverrideStart != null ? ISO8601Utils.parse(from.sleepOverrideStart) : null;
        to.sleepOverrideEnd = from.sleepOverrideEnd != null ? ISO8601Utils.parse(from.sleepOverrideEnd) : null;
        to.businessVersion = from.businessVersion;
    }
}
