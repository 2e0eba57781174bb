/*
 * Links one AudioMedia to one AudioMediaPlayList with a sort position, playback progress and
 * per-entry tempo, pitch and gain settings. Both references are required foreign keys that ORMLite
 * refreshes on load, so audioMedia is filled after a query. Identity rests only on the database
 * id.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "AudioMediaPlayListEntry")
public class AudioMediaPlayListEntry {
    public static final String FIELD_AUDIO_MEDIA_PLAY_LIST = "audioMediaPlayListId";

    public static final String FIELD_AUDIO_MEDIA = "audioMediaId";

    public static final String FIELD_ORDER = "order";

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = FIELD_AUDIO_MEDIA)
    public AudioMedia audioMedia;
    @DatabaseField
    public long currentMsec;
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = FIELD_AUDIO_MEDIA_PLAY_LIST)
    public AudioMediaPlayList audioMediaPlayList;
    @DatabaseField
    public Date lastPlayed;
    @DatabaseField
    public int playCount;

    /**
     * A double sort key, so a value such as 1.5 can sit between existing entries at 1 and 2.
     */
    @DatabaseField (columnName = FIELD_ORDER)
    public double order;
    /**
     * A value of 100 leaves the BPM shown by getCurrentBPMString unchanged.
     */
    @DatabaseField
    public int tempoPercentage = 100;

    @DatabaseField
    public int pitchModifier = 0;

    @DatabaseField
    public int gainModifier = 0;


    /**
     * ORMLite builds rows through this no-arg constructor.
     */
    public AudioMediaPlayListEntry(){

    }
    public AudioMediaPlayListEntry(AudioMedia audioMedia, AudioMediaPlayList audioMediaPlayList, int orderRef) {
        this.audioMedia = audioMedia;
        this.audioMediaPlayList = audioMediaPlayList;
        this.order  = orderRef;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || !(obj instanceof AudioMediaPlayListEntry)) return false;
        AudioMediaPlayListEntry other = (AudioMediaPlayListEntry) obj;
        // Unsaved entries have id 0 and equal only themselves, so two new entries never match.
        return id != 0 && other.id == id;
    }

    public long getTotalMsec() {
        return audioMedia.duration;
    }

    @Override
    public int hashCode() {
        // Always 217 plus id, which fits equals because equal entries share an id.
        return 31 * 7 + id;
    }

    @Override
    public String toString() {
        return AudioMediaPlayListEntry.class.getSimpleName() + "[" + this.audioMedia + ". ord=" + order + ", msec=" + currentMsec +"]";
    }

    public String getCurrentBPMString() {
        // Scales bpm by tempoPercentage, e.g. 120 at 110 gives (int) 132.0, shown as "132 BPM"; an
        // unknown bpm returns "???" without the suffix.
        return audioMedia.bpm == AudioMedia.BPM_UNKNOWN ? AudioMedia.BPM_UNKNOWN_LABEL : String.valueOf((int) (audioMedia.bpm * tempoPercentage / 100.0)) + " BPM";
    }
}
