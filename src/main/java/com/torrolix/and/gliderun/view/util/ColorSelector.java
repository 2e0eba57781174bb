/*
 * Maps one track point to the color it is drawn with.
 */
package com.torrolix.and.gliderun.view.util;

import com.torrolix.and.gliderun.domain.entity.TrackPoint;

public interface ColorSelector {
    int colorFor(TrackPoint trackPoint);
}
