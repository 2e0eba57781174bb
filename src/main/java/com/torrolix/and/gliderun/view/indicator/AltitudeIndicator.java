package com.torrolix.and.gliderun.view.indicator;

import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.DistanceUnit;

public final class AltitudeIndicator extends IndicatorBase {

	@Override
	public final void updateValue(SessionTotals total, SessionMetrics metrics) {

		// Session metrics take precedence over totals; when both are null the tracking-disabled
		// text is shown instead.
		valueView.setText(metrics != null ? Html.fromHtml(DistanceUnit.formatDistanceAuto(metrics.lastAltitude, true, true))
				: total != null ? Html.fromHtml(DistanceUnit.formatDistanceAuto(total.lastAltitude, true, true))

						: disabledText(R.string.indicator_tracking_disabled, getViewContext()));
	}

}
