package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.view.fragment.dialog.TiltResetDialogFragment;

/**
 * Shows the z coordinate as a number. Refresh opens the tilt reset dialog while attached to a
 * grid.
 */
public final class RollIndicator extends NumericIndicator {
    @Override
    public final void onCoordinates(final double x, final double y, final double z) {
        valueView.setText(formatRadians(z));
    }

    @Override
    public final void refresh() {
        if (grid != null) {
            new TiltResetDialogFragment().show(grid.activity.getSupportFragmentManager(), TiltResetDialogFragment.logTag);
        }
    }


}
