package com.torrolix.and.gliderun.domain.entity;

/**
 * Implementers keep their sync id and sync date under these shared column names.
 */
public interface GliderunSynchronizable extends BusinessVersionable {
    String FIELD_GLIDERUN_SYNC_DATE = "gliderunSyncDate";
    String FIELD_GLIDERUN_SYNC_ID = "gliderunSyncId";

    boolean isGliderunSync();

    boolean isGliderunSyncFailed();

    void resetSync();
}
