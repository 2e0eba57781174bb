/*
 * Periods over which a profile target can be set; DAILY is the only one.
 */
package com.torrolix.and.gliderun.domain.entity;

public enum UserProfileTargetPeriod {
    DAILY,
}
