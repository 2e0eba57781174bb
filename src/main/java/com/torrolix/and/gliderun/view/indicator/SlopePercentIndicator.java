/*
 * Shows the device tilt as a slope percentage and offers a tilt reset dialog on tap. onCoordinates
 * converts the y and z angles from radians to degrees, picks the one that matches the current
 * display rotation, and turns it into a grade.
 */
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

public final class SlopePercentIndicator extends NumericIndicator {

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
        int displayRotation = ViewUtils.readRotation(rootView.getContext());

        // Grade is the tangent of the angle in degrees times 100: 45 degrees gives 100%, about 5.7
        // degrees gives 10%, and the value grows without bound as the angle nears 90 degrees.
        double slope = Math.tan(Math.toRadians(OrientationSensor.getAxisValue(
                OrientationSensor.radiansToDegrees(y),
                OrientationSensor.radiansToDegrees(z),
                displayRotation))) * 100;

        valueView.setText(Html.fromHtml(TextFormat.formatWithUnit(slope, 0, 0, "%")));
    }
}
