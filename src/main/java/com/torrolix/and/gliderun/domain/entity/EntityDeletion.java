/*
 * Persists a record that an entity was deleted: its id as a string, its type name, its business
 * version and a server id, one row per deletion under a generated key.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = EntityDeletion.TABLE)
public class EntityDeletion {
    public static final String TABLE = "EntityDeletion";
    public static final String FIELD_ENTITY_ID = "entityId";
    public static final String FIELD_LAST_MODIFIED = "lastModified";
    public static final String FIELD_ENTITY_TYPE = "entityType";
    /**
     * Server id that the three-argument constructor fills in.
     */
    public static final int SERVER_ID_GLIDERUN = 1;
    public static final String FIELD_SERVER_ID = "serverId";

    @DatabaseField(columnName = FIELD_ENTITY_ID)
    public String entityId;

    /**
     * Indexed, as is serverId, so deletions can be filtered by type.
     */
    @DatabaseField(columnName = FIELD_ENTITY_TYPE, index = true)
    public String entityType;

    /**
     * The literal equals BusinessVersionable.FIELD_BUSINESS_VERSION.
     */
    @DatabaseField(columnName = "businessVersion")
    public long businessVersion;
    //PK
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(columnName = FIELD_SERVER_ID, index = true)
    public int serverId;

    /**
     * ORMLite needs this no-arg constructor to build rows when reading.
     */
    public EntityDeletion() {
    }

    public EntityDeletion(String entityId, String entityType, long businessVersion) {
        this(entityId, entityType, businessVersion, SERVER_ID_GLIDERUN);
    }

    public EntityDeletion(String entityId, String entityType, long businessVersion, int serverId) {
        this.entityId = entityId;
        this.entityType = entityType;
        this.serverId = serverId;
        this.businessVersion = businessVersion;
    }
}
