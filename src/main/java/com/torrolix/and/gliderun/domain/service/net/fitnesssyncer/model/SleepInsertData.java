/*
 * Builds the body for uploading a night of sleep, with its SleepEventInsertData phases nested in
 * sleepEvents. Each field is written under its @Key name; for example, bedTimeMillis goes out as
 * "bedTime" and awakeTimeMillis as "awakeTime".
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class SleepInsertData extends GenericJson {

    @Key("providerType")
    public String providerType;

    /**
     * Defaults to "Sleep", so a new object needs no type set.
     */
    @Key("type")
    public String type = "Sleep";

    /**
     * The boxed Long and Double fields can stay null, while awakenings and date are primitives and
     * hold 0 until set.
     */
    @Key("sleepingMinutes")
    public Long sleepingMinutes;

    @Key("awakenings")
    public int awakenings;

    @Key("bedTime")
    public Long bedTimeMillis;

    @Key("awakeTime")
    public Long awakeTimeMillis;

    @Key("date")
    public long date;

    @Key("efficiency")
    public Double efficiency;

    /**
     * Starts as an empty list, so events can be added without creating one first.
     */
    @Key("sleepEvents")
    public List<SleepEventInsertData> sleepEvents = new ArrayList<>();

    @Key("sourceId")
    public String sourceId;

    @Key("taskId")
    public String taskId;

    @Override
    public SleepInsertData set(String name, Object value) {
        return setTyped(name, value);
    }

    private SleepInsertData setTyped(String name, Object value) {
        return (SleepInsertData) super.set(name, value);
    }
}
