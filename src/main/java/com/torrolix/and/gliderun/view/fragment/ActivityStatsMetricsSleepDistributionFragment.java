/*
 * Dialog that shows the current day's sleep start and finish times and a pie chart of sleep
 * distribution. onResume binds SessionService, and once it is bound, loadStats runs a task on the
 * shared serial executor. That task fetches the day's stats and builds the pie data off the UI
 * thread, then fills the labels and the chart in onPostExecute. The loading flag allows one load
 * in flight at a time and is cleared in onCancelled and on each path of onPostExecute. The refresh
 * menu item invalidates the day's stats and then reloads.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Dialog;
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

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStatsMetricsSleepDistributionFragment extends DialogFragment {
	public static final String logTag = ActivityStatsMetricsSleepDistributionFragment.class.getSimpleName();
	private PieChart sleepChart;
	private ServiceBinder<SessionService> sessionBinder;
	/**
	 * loadStats sets this before starting a task, and any call made while it is set does nothing.
	 */
	private final AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * Holds the most recently started task so onPause can cancel it.
	 */
	private AsyncTask<Date, Void, SessionStats> loadTask;
	private TextView startTimeView;
	private TextView stopTimeView;
	private ProgressBar progressBar;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The animation style goes on the window's attributes before the dialog is returned and
		// shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		return dialog;

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// getDialog is null when the fragment is embedded instead of shown as a dialog, and
		// requestFeature must run before the window gets content.
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		// Without this, onOptionsItemSelected would not receive the refresh item.
		setHasOptionsMenu(true);

		final View view = inflater.inflate(R.layout.fragment_activity_stats_metric_sleep_distribution, container, false);

		progressBar = (ProgressBar) view.findViewById(R.id.indicator_progress);

		sleepChart = (PieChart) view.findViewById(R.id.sleep_distribution_chart);

		ChartHelper.stylePieChart(sleepChart);

		startTimeView = (TextView) view.findViewById(R.id.stats_sleep_start_time);
		ViewUtils.setDrawable(startTimeView, Metric.SLEEP_BEGIN_TIME);

		stopTimeView = (TextView) view.findViewById(R.id.stats_sleep_stop_time);
		ViewUtils.setDrawable(stopTimeView, Metric.SLEEP_FINISH_TIME);

		progressBar.setIndeterminate(true);

		return view;
	}

	/**
	 * Converts DaySummary's start of the current day to a Date, used both as the key to invalidate
	 * and as the day to load.
	 */
	private static Date startOfDay() {
		return (DaySummary.startOfDay(new Date()).getTime());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_stats_refresh) {
			// Refresh acts only while the service is bound, and loadStats returns at once if a
			// load is already in flight.
			SessionService service = sessionBinder.service;
			if (service != null) {
				progressBar.setIndeterminate(true);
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
			// cancel(true) interrupts the background work, and onCancelled then runs in place of
			// onPostExecute and clears the loading flag.
			loadTask.cancel(true);
		}

		sessionBinder.unbind(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new binder is made on every resume, and its onServiceBound callback starts the first
		// load.
		sessionBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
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
				// Written by computeStats on the background thread and read in onPostExecute;
				// AsyncTask runs doInBackground before onPostExecute.
				private PieData cachedTag;

				@Override
				protected SessionStats doInBackground(final Date... args) {
					return (computeStats(args));
				}

				@Override
				protected void onCancelled() {
					loading.set(false);
				}

				@Override
				protected void onPostExecute(final SessionStats stats) {
					// The fragment may have been detached while the task ran.
					if (!isAdded()) {
						loading.set(false);
						return;
					}

					if (stats == null) {
						loading.set(false);
						return;
					}

					try {
						// A start or end time of zero or less is treated as unrecorded and shown
						// as three dashes.
						ViewUtils.setFormattedText(stopTimeView, Metric.SLEEP_FINISH_TIME, stats.sleepEnd > 0 ? TimeFormat.formatTime(new Date(stats.sleepEnd)) : "---");
						ViewUtils.setFormattedText(startTimeView, Metric.SLEEP_BEGIN_TIME, stats.sleepStart > 0 ? TimeFormat.formatTime(new Date(stats.sleepStart)) : "---");

						ChartHelper.showSleepPie(sleepChart, cachedTag, stats);

						progressBar.setIndeterminate(false);

					} catch (IllegalStateException e) {
						// Ignored
					} finally {
						loading.set(false);
					}
				}

				private SessionStats computeStats(final Date... params) {
					// Checked again on the worker thread, because the fragment can detach after
					// the task is queued.
					if (!isAdded()) {
						return null;
					}

					try {
						final Date startOfDay = params[0];
						SessionStats stats = service.getDayStats(startOfDay, true);

						cachedTag = ChartHelper.createSleepPieData(stats);

						return (stats);
					} catch (Exception e) {
						Logs.logFormattedError(logTag, "Stats projection failed ", e);
						// The failure is logged and null is returned, so the cause is recorded.
						return null;
					}
				}
			};

			// The serial executor runs this task after any earlier task queued on it.
			loadTask.executeOnExecutor(AppUtils.serialExecutor, startOfDay);
		}
	}
}
