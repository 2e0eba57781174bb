package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.view.fragment.dialog.TiltResetDialogFragment;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.view.util.ViewUtils;

public final class SlopeDegreesIndicator extends NumericIndicator {

    @Override
    public final View onCreateView(final LayoutInflater inflater, final Bundle savedInstanceState, final Context context) {
        return super.onCreateView(inflater, savedInstanceState, context);
    }

    @Override
    public final void refresh() {
        if (grid != null) {
            new TiltResetDialogFragment().show(grid.activity.getSupportFragmentManager(), TiltResetDialogFragment.logTag);
        }
    }

    @Override
    public final void onCoordinates(final double x, final double y, final double z) {
        // Rotation is read on every update, so the chosen axis follows the current screen
        // orientation.
        int displayRotation = ViewUtils.readRotation(rootView.getContext());

        // y and z arrive in radians and are converted to degrees before getAxisValue picks one for
        // the display rotation.
        double heading = OrientationSensor.getAxisValue(
                OrientationSensor.radiansToDegrees(y),
                OrientationSensor.radiansToDegrees(z),
                displayRotation);

        // Formatted with the degree sign "º".
        valueView.setText(Html.fromHtml(TextFormat.formatWithUnit(heading, 1, 1, "º")));
    }
}
