/*
 * Shows the session's calorie intake against the daily target from the personal profile as
 * "intake/target", with a bar that fills to the intake percentage. The profile is read on a
 * background AsyncTask, and onPostExecute builds the text and redraws the bar on the main thread.
 * onCreateView puts a new StackedBarView in the layout's plot container each time the view is
 * built. The nutrition-added receiver is registered in onShow and unregistered in onHide.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsCaloriesInTargetFragment;
import com.torrolix.and.gliderun.view.widget.StackedBarView;
import com.torrolix.and.view.util.ViewUtils;

public final class CaloriesInTargetIndicator extends SessionAwareIndicator {

	/**
	 * Package-visible bar that onCreateView creates and onPostExecute refills with the intake
	 * percentage.
	 */
	StackedBarView progressPlot;
	private ViewGroup plotContainer;

	@Override
	public final void refresh() {
		if (grid != null) {
			ActivityStatsMetricsCaloriesInTargetFragment dialog = new ActivityStatsMetricsCaloriesInTargetFragment();
			dialog.show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsCaloriesInTargetFragment.TAG);
		}
	}

	@Override
	public final void onHide(IndicatorGrid indicatorGrid) {
		super.onHide(indicatorGrid);
		LocalBroadcastManager.getInstance(getViewContext()).unregisterReceiver(refreshReceiver);
	}

	@Override
	public final void onShow(IndicatorGrid indicatorGrid) {
		super.onShow(indicatorGrid);
		LocalBroadcastManager.getInstance(getViewContext()).registerReceiver(refreshReceiver, new IntentFilter("con.torrolix.and.gliderun.NUTRITION_ADDED"));
	}

	@Override
	public final void onSessionLoaded(SessionStats metrics) {
		if (metrics == null) {
			valueView.setText(R.string.general_dashes);

		} else {

			// Copied into a final local so that the anonymous task can still read it when it
			// finishes.
			final double calories = metrics.caloriesIntake;

			new AsyncTask<Void, Void, PersonalProfile>() {

				@Override
				protected final PersonalProfile doInBackground(Void[] objects) {
					// Runs off the main thread, and its result is handed to onPostExecute as the
					// profile.
					return ((DataAccess.getInstance().getOrCreatePersonalProfile()));
				}

				@Override
				protected final void onPostExecute(PersonalProfile profile) {
					// A null profile, or views or context that are unavailable when the task
					// finishes, throw here and are caught below, so the text and the bar keep
					// their previous state.
					try {
						final StringBuilder sb = new StringBuilder();
						if (calories > 0) {
							sb.append(EnergyUnit.format(calories, true, true, null));
						} else {
							sb.append(getViewContext().getString(R.string.general_dashes));
						}
						sb.append("/");

						final double calorieInDayTarget = profile.calorieInDayTarget;
						// With no positive target, dashes follow the slash and the bar is left as
						// it was.
						if (calorieInDayTarget > 0) {
							sb.append(EnergyUnit.format(calorieInDayTarget, true, true, null));
							// The cast truncates, so an intake of 1500 with a target of 2000 gives
							// 75, and 1999 with 2000 gives 99. Intake above the target gives more
							// than 100; for example, 2500 with 2000 gives 125.
							final int percent = (int) (100 * calories / calorieInDayTarget);

							// Clearing first keeps repeated loads from stacking segments, and a
							// total of 100 makes the segment value a percentage.
							progressPlot.clearSegments();
							progressPlot.total = 100.0;
							progressPlot.addSegment(percent, ViewUtils.getBrightColor(Metric.CALORIES_IN));
							progressPlot.invalidate();
						} else {
							sb.append(getViewContext().getString(R.string.general_dashes));
						}

						valueView.setText(Html.fromHtml(sb.toString()));

					} catch (NullPointerException ignored) {
						// display is left unchanged
					}
				}
			}.execute();

		}
	}

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, Bundle bundle, Context context) {

		final View view = super.onCreateView(layoutInflater, bundle, context);

		this.plotContainer = (ViewGroup) view.findViewById(R.id.indicator_value_plot);
		// Any earlier bar is passed to removeView on the container just found, and a new bar then
		// replaces the field in every case.
		if (progressPlot != null) {
			plotContainer.removeView(progressPlot);
		}
		this.progressPlot = new StackedBarView(getViewContext());

		// The bar's background takes the indicator's own colour resource.
		final int color = getViewContext().getResources().getColor(getColorResId());
		progressPlot.backgroundColor = color;
		plotContainer.addView(progressPlot);

		return view;
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.view_indicator_generic_single_value_progress_plot;
	}

}
