/*
 * Callback that receives an Android Location update.
 */
package com.torrolix.and.gliderun.domain.service;

import android.location.Location;

public interface LocationUpdateListener {

    void onLocation(Location location);
}
