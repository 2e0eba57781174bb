/*
 * Holds one sleep phase for upload. GenericJson writes it under the keys named in each @Key, so
 * durationMinutes goes out as "duration" and offsetMinute as "offset". The overridden set returns
 * this class so calls can chain.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class SleepEventInsertData extends GenericJson {

    /**
     * These four constants are the values meant for type.
     */
    public static String LIGHT_SLEEP = "LIGHT_SLEEP";
    public static String ASLEEP = "ASLEEP";
    public static String AWAKE = "AWAKE";
    public static String REALLY_AWAKE = "REALLY_AWAKE";

    @Key("type")
    public String type;

    @Key("duration")
    public int durationMinutes;

    @Key("offset")
    public int offsetMinute;

    @Override
    public SleepEventInsertData set(String name, Object value) {
        return setTyped(name, value);
    }

    private SleepEventInsertData setTyped(String name, Object value) {
        return (SleepEventInsertData) super.set(name, value);
    }
}
