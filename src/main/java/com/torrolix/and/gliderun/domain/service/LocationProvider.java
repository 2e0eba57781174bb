/*
 * Supplies a Location on request through its single onCleared method.
 */
package com.torrolix.and.gliderun.domain.service;

import android.location.Location;

public interface LocationProvider {

    Location onCleared();
}
