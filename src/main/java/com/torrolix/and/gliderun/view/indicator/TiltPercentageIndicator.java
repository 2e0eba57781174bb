/*
 * Shows tilt as a percentage from the y and z orientation readings, and the x coordinate is not
 * used. Both readings are converted from radians to degrees, and the value for the current display
 * rotation is picked. That angle is then scaled to a percent and shown as HTML.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.view.util.ViewUtils;

public final class TiltPercentageIndicator extends NumericIndicator {

    @Override
    public final View onCreateView(final LayoutInflater inflater, final Bundle savedInstanceState, final Context context) {
        return super.onCreateView(inflater, savedInstanceState, context);
    }

    @Override
    public final void onCoordinates(final double x, final double y, final double z) {
        // Rotation is read on every update, so the chosen axis follows the current screen
        // orientation.
        int displayRotation = ViewUtils.readRotation(rootView.getContext());
        double value = OrientationSensor.getAxisValue(
                OrientationSensor.radiansToDegrees(y),
                OrientationSensor.radiansToDegrees(z),
                displayRotation);

        // The angle maps linearly to a percent of a right angle, not to its tangent. For example,
        // 45° gives 50% and 90° gives 100%.
        valueView.setText(Html.fromHtml(TextFormat.formatWithUnit(value * 100d / 90d, 1, 0, "%")));
    }

}
