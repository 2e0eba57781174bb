/*
 * Dialog for the current day's sleep: start and finish times, total sleep time, deep percentage,
 * and a line chart of sleep levels with marks. The details button opens
 * ActivityStatsDayPlotActivity. Binding, the single-load guard through the loading flag,
 * cancellation in onPause and refresh through the menu all follow the same pattern. The background
 * task loads the profile if needed and fetches the day's stats. It walks the level readings to
 * build chart points, a sleep range and marks where a light-zone run resumes, then passes all of
 * them to ChartHelper.setSleepLineData on the UI thread.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.ActivityStatsDayPlotActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.HeartRateZones;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStatsMetricsSleepOverviewFragment extends DialogFragment implements View.OnClickListener {
	public static final String logTag = ActivityStatsMetricsSleepOverviewFragment.class.getSimpleName();
	private FloatingActionButton detailsButton;
	private ProgressBar progressBar;
	private LineChart sleepChart;
	private ServiceBinder<SessionService> sessionBinder;
	/**
	 * loadStats sets this before starting a task, and it is cleared in onCancelled and on each
	 * path of onPostExecute, so overlapping loads are skipped.
	 */
	private final AtomicBoolean loading = new AtomicBoolean(false);
	private AsyncTask<Date, Void, SessionStats> loadTask;
	private TextView startTimeView;
	private TextView stopTimeView;
	private TextView sleepTimeView;
	private TextView deepPercentView;
	/**
	 * Loaded lazily on the worker thread and kept across loads, then passed to formatSpan on the
	 * UI thread.
	 */
	private PersonalProfile user;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		return dialog;

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// getDialog is null when the fragment is embedded, and requestFeature must precede window
		// content.
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		setHasOptionsMenu(true);

		final View view = inflater.inflate(R.layout.fragment_activity_stats_metric_sleep_overview, container, false);

		progressBar = (ProgressBar) view.findViewById(R.id.indicator_progress);

		sleepChart = (LineChart) view.findViewById(R.id.sleep_periods_chart);
		ChartHelper.setupSleepChart(sleepChart);

		detailsButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button_details);
		detailsButton.setOnClickListener(this);

		startTimeView = (TextView) view.findViewById(R.id.stats_sleep_start_time);
		ViewUtils.setDrawable(startTimeView, Metric.SLEEP_BEGIN_TIME);

		stopTimeView = (TextView) view.findViewById(R.id.stats_sleep_stop_time);
		ViewUtils.setDrawable(stopTimeView, Metric.SLEEP_FINISH_TIME);

		sleepTimeView = (TextView) view.findViewById(R.id.stats_sleep_time);
		ViewUtils.setDrawable(sleepTimeView, Metric.SLEEP_TIME);

		deepPercentView = (TextView) view.findViewById(R.id.stats_sleep_deep_percentage);
		ViewUtils.setDrawable(deepPercentView, Metric.SLEEP_DEEP_PERCENTAGE);

		progressBar.setIndeterminate(true);

		return view;
	}

	private static Date startOfDay() {
		return (DaySummary.startOfDay(new Date()).getTime());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_stats_refresh) {
			SessionService service = sessionBinder.service;
			if (service != null) {
				progressBar.setIndeterminate(true);
				// Stats for the day are invalidated before reloading, but loadStats does nothing
				// if a load is still running.
				service.invalidateStats(startOfDay(), true, false, false, false);
				loadStats();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (loadTask != null) {
			// Cancelling makes onCancelled run in place of onPostExecute, which releases the
			// loading flag.
			loadTask.cancel(true);
		}

		sessionBinder.unbind(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new binder is created on every resume, and its onServiceBound callback triggers the
		// first load.
		sessionBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
			@Override
			public void onServiceUnbound(final SessionService service) {
				super.onServiceUnbound(service);
			}

			@Override
			public void onServiceBound(final SessionService service) {
				loadStats();
			}
		};
	}

	public final void loadStats() {
		if (!isAdded()) {
			return;
		}

		final SessionService service = sessionBinder.service;

		if (service == null) {
			return;
		}

		if (loading.compareAndSet(false, true)) {
			final Date startOfDay = startOfDay();

			loadTask = new AsyncTask<Date, Void, SessionStats>() {
				// These fields are filled in computeSleep on the worker thread and read in
				// onPostExecute, which AsyncTask runs afterwards.
				private double sleepStart;
				private double sleepEnd;
				private List<Double> stateMarks;
				private LineData lineData;

				@Override
				protected SessionStats doInBackground(final Date... args) {
					return (computeSleep(args));
				}

				@Override
				protected void onCancelled() {
					loading.set(false);
				}

				@Override
				protected void onPostExecute(final SessionStats stats) {
					if (!isAdded()) {
						loading.set(false);
						return;
					}

					if (stats == null) {
						loading.set(false);
						return;
					}

					try {
						// user was set in computeSleep before the stats were fetched.
						ViewUtils.setFormattedText(sleepTimeView, Metric.SLEEP_TIME, stats.formatSpan(user));
						ViewUtils.setFormattedText(deepPercentView, Metric.SLEEP_DEEP_PERCENTAGE, stats.formatEfficiency());

						ViewUtils.setFormattedText(startTimeView, Metric.SLEEP_BEGIN_TIME, stats.sleepStart > 0 ? TimeFormat.formatTime(new Date(stats.sleepStart)) : "---");
						ViewUtils.setFormattedText(stopTimeView, Metric.SLEEP_FINISH_TIME, stats.sleepEnd > 0 ? TimeFormat.formatTime(new Date(stats.sleepEnd)) : "---");

						// Receives the range and marks computed off the UI thread, along with the
						// prebuilt line data.
						ChartHelper.setSleepLineData(sleepChart, stats, lineData, sleepStart, sleepEnd, stateMarks);
						progressBar.setIndeterminate(false);

					} catch (IllegalStateException e) {
						// Ignored
					} finally {
						loading.set(false);
					}
				}

				private SessionStats computeSleep(final Date... params) {
					if (!isAdded()) {
						return null;
					}

					if (user == null) {
						user = DataAccess.getInstance().getOrCreatePersonalProfile();
					}

					try {
						final Date startOfDay = params[0];
						SessionStats stats = service.getDayStats(startOfDay, true);

						// With a recorded start above zero, the stats seed the range; otherwise it
						// starts empty (MAX_VALUE..0) and only light-zone points with level above
						// zero can widen it.
						sleepStart = Double.MAX_VALUE;
						sleepEnd = 0.0;
						if (stats.sleepStart > 0) {
							sleepStart = stats.sleepStart;
							sleepEnd = stats.sleepEnd;
						}

						ArrayList<Entry> pointValueList = new ArrayList<Entry>();
						List<Double> sleepMarkList = new ArrayList<Double>();

						boolean sleep = false;
						double lastTime = 0;
						// Example in iteration order: light at 10, hard at 20, light at 30. The
						// first light run adds no mark because lastTime is still 0; hard at 20
						// sets lastTime; light at 30 then adds mark 20. lastTime is not reset
						// after use, so a later return to light after any non-light reading adds
						// that same time again.
						for (Map.Entry<Long, Integer> entry : stats.levels.entrySet()) {
							Integer levelInt = entry.getValue();
							// Readings outside the day are skipped without changing the sleep
							// flag.
							if (!stats.isInDay(entry.getKey())) {
								continue;
							}
							if (HeartRateZones.isLightZone(levelInt)) {
								double time = entry.getKey();
								pointValueList.add(new Entry((float) time, levelInt));
								// A mark is added only on the step from a non-light reading back
								// into the light zone.
								if (!sleep && lastTime > 0) {
									sleepMarkList.add(lastTime);
								}
								sleep = true;

								// A level of zero is plotted but does not move the range.
								if (levelInt > 0) {
									sleepStart = Math.min(sleepStart, time);
									sleepEnd = Math.max(sleepEnd, time);
								}

							} else {
								if (sleep) {
									// Only a moderate or hard reading that directly follows a
									// light reading records a time; other non-light readings only
									// end the run.
									if (HeartRateZones.isModerateZone(levelInt) || HeartRateZones.isHardZone(levelInt)) {
										lastTime = entry.getKey();
									}
								}
								sleep = false;
							}
						}
						stateMarks = new ArrayList<Double>();
						// Only marks strictly inside the range are kept; with range 120..380,
						// marks 100, 250 and 400 leave just 250, and an empty range keeps none.
						for (Double sleepMark : sleepMarkList) {
							if (sleepMark > sleepStart && sleepMark < sleepEnd) {
								stateMarks.add(sleepMark);
							}
						}

						// The line data is built here so the UI thread only has to apply it, and
						// drawn values and highlighting are off.
						LineDataSet dataSet = ChartHelper.createLineDataSet(pointValueList, Metric.SLEEP_STATE, R.drawable.fade_sleep_level);
						lineData = new LineData(dataSet);
						lineData.setDrawValues(false);
						lineData.setHighlightEnabled(false);
						return (stats);
					} catch (IllegalStateException e) {
						// Returning null sends onPostExecute down its null path, which clears the
						// loading flag without touching the views.
						return null;
					}
				}

			};

			loadTask.executeOnExecutor(AppUtils.serialExecutor, startOfDay);
		}
	}

	@Override
	public void onClick(final View view) {
		// Only the details button is wired to this listener.
		if (view.getId() == R.id.floating_action_button_details) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityStatsDayPlotActivity.class);
			startActivity(intent);
		}
	}
}
