/*
 * Gives every track point the same color, fixed at construction. The point is never read, so even
 * null is accepted.
 */
package com.torrolix.and.gliderun.view.util;

import com.torrolix.and.gliderun.domain.entity.TrackPoint;

public final class FixedColorSelector implements ColorSelector {
    final int color;

    public FixedColorSelector(int color) {
        this.color = color;
    }

    @Override
    public final int colorFor(TrackPoint trackPoint) {
        return color;
    }
}
