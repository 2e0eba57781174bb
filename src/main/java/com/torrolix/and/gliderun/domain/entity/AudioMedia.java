/*
 * Maps one audio file to a row in the AudioMedia table through ORMLite, holding its tags, tempo,
 * duration and start, with a tempo label helper and a debug string.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AudioMedia")
public class AudioMedia {
    public static final String UNKNOWN_LABEL = "---";
    public static final String BPM_UNKNOWN_LABEL = "???";
    /**
     * Bounds for a tempo value in beats per minute; BPM_UNKNOWN (0) lies below them.
     */
    public static final int BPM_MIN = 60;
    public static final int BPM_MAX = 220;
    public static final int BPM_UNKNOWN = 0;
    public static final String FIELD_FILEPATH = "filePath";
    public static final String FIELD_BPM = "bpm";
    public static final String FIELD_BPM_CALCULATED = "bpmCalculated";
    @DatabaseField
    public String album;
    @DatabaseField
    public String artist;
    /**
     * Indexed so queries that filter or sort by tempo can use the index.
     */
    @DatabaseField(columnName = FIELD_BPM, index = true)
    public int bpm;
    @DatabaseField(columnName = FIELD_BPM_CALCULATED)
    public boolean bpmCalculated;
    @DatabaseField
    public int duration;
    /**
     * uniqueIndex makes the database reject a second row with the same path.
     */
    @DatabaseField(columnName = FIELD_FILEPATH, uniqueIndex = true)
    public String filePath;
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public int start;
    @DatabaseField
    public String title;

    public String getBpmAsString() {
        // A bpm of 0 yields "???", any other value just its digits, e.g. 128 gives "128".
        return bpm == BPM_UNKNOWN ? BPM_UNKNOWN_LABEL : String.valueOf(bpm);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", filePath=" + filePath + ", bpm=" + bpm + "]";
    }
}
