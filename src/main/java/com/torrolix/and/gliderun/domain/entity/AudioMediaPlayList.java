/*
 * Named playlist row whose entries ORMLite loads from AudioMediaPlayListEntry rows that point back
 * to it.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AudioMediaPlayList")
public class AudioMediaPlayList {

    public static final String NAME_DEFAULT = "DEFAULT";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_AUDIO_MEDIA_PLAYLIST_ENTRIES = "audioMediaPlayListEntries";

    /**
     * Not eager, so entries are queried only when the collection is iterated; orderColumnName
     * returns them sorted by the entries' order column.
     */
    @ForeignCollectionField(columnName = FIELD_AUDIO_MEDIA_PLAYLIST_ENTRIES, eager = false, orderColumnName = "order")
    public ForeignCollection<AudioMediaPlayListEntry> audioMediaPlayListEntries;

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = FIELD_NAME)
    public String name;

    @Override
    public String toString() {
        return AudioMediaPlayList.class.getSimpleName() + "[" + name + "]";
    }
}
