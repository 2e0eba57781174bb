/*
 * Contract for entities that expose a business version, plus its column name.
 */
package com.torrolix.and.gliderun.domain.entity;

public interface BusinessVersionable {
    String FIELD_BUSINESS_VERSION = "businessVersion";

    long getBusinessVersion();
}
