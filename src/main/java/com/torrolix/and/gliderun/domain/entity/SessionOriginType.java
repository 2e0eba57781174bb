/*
 * Where a session came from: the internet or the user.
 */
package com.torrolix.and.gliderun.domain.entity;

public enum SessionOriginType {
    INTERNET,
    USER,
}
