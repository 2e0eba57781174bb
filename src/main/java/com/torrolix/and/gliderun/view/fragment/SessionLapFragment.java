/*
 * Shows lap times for either the live session held by TrackService, when no id argument is given,
 * or a stored track loaded by that id. Track points are streamed from DataAccess into a
 * LapStatsAccumulator, which runs each point through a session tracker to get its distance delta
 * and feeds that, with the time delta, into LapTimes. The result becomes a list of bars scaled to
 * the slowest lap, plus the median lap time text. Loads run as AsyncTasks on a serial executor.
 * The loading flag allows only one load at a time, and a lap preference change made during a load
 * is recorded in preferencesChanged and applied when the load ends. The accumulator is kept
 * between loads so that later loads read only points after its lastSample; setting it to null
 * forces a full recount.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.DistanceTimeSample;
import com.torrolix.and.gliderun.domain.entity.LapTimes;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.widget.ProgressBarView;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionLapFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TrackService.StatsListener, TrackService.TrackPeriodListener, ListFragmentCallbacks {

    protected static final String TAG = "SessionLapFragment";


    public boolean movingOnly;

    /**
     * Kept so onPause can cancel a running load.
     */
    private AsyncTask<Void, Void, LapTimes> loadTask;

    private TextView medianLapTimeView;
    private ListView listView;
    /**
     * True when no track id argument was given; the live session is then taken from TrackService.
     */
    private boolean useLocalTrack;

    /**
     * The default is one default distance unit converted with DistanceUnit.fromUnit.
     */
    private double lapLength;
    private Spinner lapLengthSpinner;
    private View progressView;
    /**
     * Survives between loads to allow incremental reading; null means the next load starts from
     * the first point with the current lapLength.
     */
    private LapStatsAccumulator lapAccumulator;
    /**
     * Resolved once, lazily, on the loader thread, and reused by later loads.
     */
    private TrackActivity lapTrack;
    private ServiceBinder<TrackService> trackServiceBinder;

    /**
     * True while a load task is in flight; compareAndSet on it stops a second load from starting.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * The progress view is shown only on the first load after resume or after a preference change,
     * so incremental reloads do not flash it.
     */
    private boolean loadingIndicatorShown;
    /**
     * Set when lap preferences change during a load; the end of that load then reapplies them.
     */
    private boolean preferencesChanged;

    /**
     * Driven by ListFragmentCallbacks; stats updates trigger reloads only while this is true.
     */
    private boolean tracking;
    private Integer trackId;

    @Override
    public void onDataCleared() {
        tracking = false;
    }

    @Override
    public void onDataRefreshed() {
        tracking = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_session_lap, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        progressView = view.findViewById(R.id.progress);
        medianLapTimeView = (TextView) view.findViewById(R.id.metric_lap_time_median);
        lapLengthSpinner = (Spinner) view.findViewById(R.id.track_lap_length);
        // The spinner writes session_lap_length; its default is the integer part of one default
        // distance unit.
        AppSettings.bindStringSpinner(lapLengthSpinner, "session_lap_length", String.valueOf((int) DistanceUnit.fromUnit(1, DistanceUnit.defaultUnit())));
        readPreferences();

        // Null when the argument is absent, which makes onResume choose the live session.
        trackId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null) {
            // A cancelled task goes to onCancelled instead of onPostExecute, and that is where
            // loading is cleared.
            loadTask.cancel(true);
        }

        AppSettings.unregisterListener(this);
        trackServiceBinder.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.loadingIndicatorShown = false;
        AppSettings.registerListener(this);

        // Computed on each resume because trackId is only read in onCreateView.
        useLocalTrack = null == trackId;


        trackServiceBinder = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public void onServiceConnected(TrackService service) {
                super.onServiceConnected(service);
                if (service != null) {
                    service.addTrackPeriodListener(SessionLapFragment.this);
                    service.addStatsListener(SessionLapFragment.this);
                }
            }

            @Override
            public void onServiceBound(TrackService service) {
                // A new binding discards the old accumulator so the first load counts laps from
                // the start.
                lapAccumulator = null;
                reloadLaps(true);
            }

            @Override
            public void onServiceUnbound(TrackService service) {
                service.removeTrackPeriodListener(SessionLapFragment.this);
                service.removeStatsListener(SessionLapFragment.this);
            }
        };
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the three lap preferences matter; any other key is ignored.
        if (!"session_lap_length".equals(key) && !"session_lap_moving_only".equals(key) && !"session_lap_use_cadence".equals(key)) {
            return;
        }
        if (listView == null) {
            return;
        }
        synchronized (this) {
            // This compareAndSet only checks that no load is running; if it succeeds, the flag is
            // reset a few lines below so that reloadLaps can take it.
            if (!loading.compareAndSet(false, true)) {
                // A load is running; the change is applied when it ends.
                preferencesChanged = true;
                return;
            }
            // Cleared so the progress view shows again during the full recount.
            loadingIndicatorShown = false;
            readPreferences();
            lapAccumulator = null;
            loading.set(false);
            reloadLaps(true);
        }
    }

    private void readPreferences() {
        movingOnly = AppSettings.getBoolean2("session_lap_moving_only", false);
        lapLength = AppSettings.getDouble("session_lap_length", DistanceUnit.fromUnit(1, DistanceUnit.defaultUnit()));
    }

    @Override
    public void onTrackPeriodUpdated(TrackSegment trackPeriod) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With full false, reloadLaps starts no load task; only a full reload does.
                reloadLaps(false);
            }
        });

    }

    @Override
    public void onTrackUpdated(SessionTotals session, SessionMetrics stats) {
        // Stats updates reload the laps only while tracking is true.
        if (!tracking) {
            return;
        }
        reloadLaps(true);
    }

    public void reloadLaps(boolean full) {
        if (!isAdded()) {
            return;
        }
        final TrackService ts = trackServiceBinder.service;
        if (ts == null) {
            return;
        }
        if (full) {

            // If a load is already running the call returns without queuing another one.
            if (loading.compareAndSet(false, true)) {
                if (!loadingIndicatorShown) {
                    ViewUtils.setVisibleOnMainThread(progressView, true);
                    loadingIndicatorShown = true;
                }

                // The executor is serial, so the background work of successive tasks never
                // overlaps.
                loadTask = new AsyncTask<Void, Void, LapTimes>() {
                    @Override
                    protected LapTimes doInBackground(Void... params) {
                        return loadLapTimes();
                    }

                    @Override
                    protected void onPostExecute(LapTimes lapTimes) {
                        if (isAdded()) {
                            if (lapTimes != null) {

                                // The median is used for the text and for the marker on every bar.
                                final long medianTime = lapTimes.getTimeMedianMillis();

                                String timeString = TimeFormat.formatMinutesSeconds(medianTime, true);
                                medianLapTimeView.setText(Html.fromHtml(timeString));

                                listView.setAdapter(createLapAdapter(lapTimes, medianTime));
                            } else {
                                // When there is no result, an empty LapTimes with the current
                                // lapLength and a median of 0 gives an empty list.
                                listView.setAdapter(createLapAdapter(new LapTimes(lapLength), 0));
                            }
                            // Scrolls to the newest lap; Math.max keeps the position at 0 for an
                            // empty list instead of -1.
                            listView.setSelection(Math.max(0, listView.getAdapter().getCount() - 1));

                            ViewUtils.setVisibleOnMainThread(progressView, false);
                            // loading is cleared here, after the results are shown on an
                            // added fragment, or in onCancelled.
                            loading.set(false);
                            // Runs the preference-change path again so changes made during this
                            // load are applied and trigger a new full load.
                            if (preferencesChanged) {
                                preferencesChanged = false;
                                onSharedPreferenceChanged(null, "session_lap_length");
                            }
                        }
                    }

                    @Override
                    protected void onCancelled(LapTimes lapTimes) {
                        // After a cancel, pending preference changes are copied into the fields
                        // and the accumulator is dropped, but no reload is started here; the next
                        // load uses them.
                        loading.set(false);
                        if (preferencesChanged) {
                            preferencesChanged = false;
                            readPreferences();
                            lapAccumulator = null;
                        }
                    }

                    private LapTimes loadLapTimes() {
                        // For the live session the fragment also registers its listeners with the
                        // service the first time the track is fetched.
                        if (lapTrack == null) {
                            if (useLocalTrack) {
                                lapTrack = ts.getSession();
                                ts.addTrackPeriodListener(SessionLapFragment.this);
                                ts.addStatsListener(SessionLapFragment.this);
                            } else {
                                lapTrack = DataAccess.getInstance().getTrackActivityById(SessionLapFragment.this.trackId);
                            }
                        }

                        if (lapTrack != null) {
                            try {
                                if (lapAccumulator == null) {
                                    lapAccumulator = new LapStatsAccumulator(ts.createSessionTracker(lapTrack));
                                }

                                // For the local_global provider the bound passed to
                                // iterateTrackPoints is today at midnight, so a load at 15:30
                                // passes 00:00 of the same day; other providers pass null.
                                final Date dataValidEnd = TrackDataProvider.local_global.equals(lapTrack.dataProvider) ? org.apache.commons.lang3.time.DateUtils.truncate(new Date(), java.util.Calendar.DATE) : null;
                                // Continues after the last point already counted; 0 is used before
                                // any point has been read.
                                int lastSampleId = (lapAccumulator.lastSample != null) ? lapAccumulator.lastSample.id : 0;
                                DataAccess.getInstance().iterateTrackPoints(lapTrack.id, null, lastSampleId, dataValidEnd, null, false, lapAccumulator);
                                return lapAccumulator.lapStats;
                            } catch (NullPointerException e) {
                                Logs.logFormattedError(TAG, "Failed to load laps", e);
                                lapAccumulator = null;
                                return null;
                            }
                        }
                        return null;
                    }

                }.executeOnExecutor(AppUtils.serialExecutorE);
            }

        }
    }

    /**
     * Synchronized on the fragment, the same monitor held by the block in
     * onSharedPreferenceChanged.
     */
    public synchronized SelectableArrayAdapter<DistanceTimeSample> createLapAdapter(LapTimes lapTimes, final long medianLapTime) {

        final DistanceTimeSample quickest = lapTimes.getQuickest();

        final DistanceTimeSample slowest = lapTimes.getSlowest();

        final int progressPrimaryColor = getResources().getColor(R.color.primary_dark);
        final int quickestColor = getResources().getColor(R.color.app_time);

        final int progressMarkerPrimaryColor = getResources().getColor(R.color.DarkGray);

        return new SelectableArrayAdapter<DistanceTimeSample>(getActivity(), R.layout.list_item_lap, new ArrayList<DistanceTimeSample>(lapTimes.lapsStats)) {

            @Override
            public void bindView(View view, DistanceTimeSample lap, int position) {
                // A new bar view is built on each bind; the container is emptied first so recycled
                // rows do not stack several bars.
                ProgressBarView progressView = new ProgressBarView(view.getContext());

                final ViewGroup plotContainer = (ViewGroup) view.findViewById(R.id.plot_container);

                plotContainer.removeAllViews();
                plotContainer.addView(progressView);

                double barValue, barMarkerValue;

                // Bars are percentages of the slowest lap, worked out in long arithmetic: with the
                // slowest lap at 300000 ms, a 240000 ms lap gives 80 and a 270000 ms median gives
                // a marker at 90.
                if (slowest != null && slowest.millis > 0) {
                    barValue = 100L * lap.millis / slowest.millis;
                    barMarkerValue = 100L * medianLapTime / slowest.millis;
                } else {
                    barValue = 0;
                    barMarkerValue = 0;
                }
                progressView.value = (int) barValue;
                progressView.markerValue = (int) barMarkerValue;

                progressView.label = TimeFormat.formatMinutesSeconds(lap.millis, false);
                // An unfinished last lap shows "+" with its partial distance in gray. A complete
                // lap shows the running distance lapDistance times (position + 1); for example,
                // 1000 at position 2 gives 3000.
                final boolean lapComplete = lap.distance >= lapTimes.lapDistance;
                if (!lapComplete) {
                    progressView.subLabel = "+" + DistanceUnit.formatWith(lap.distance, true, false, DistanceUnit.defaultUnit(), null, null);
                    progressView.primaryColor = progressMarkerPrimaryColor;
                } else {
                    progressView.subLabel = DistanceUnit.formatWith(lapTimes.lapDistance * (position + 1), true, false, DistanceUnit.defaultUnit(), null, null);

                    // Only the quickest complete lap gets the highlight color.
                    if (lap.equals(quickest)) {
                        progressView.primaryColor = quickestColor;
                    } else {
                        progressView.primaryColor = progressPrimaryColor;
                    }
                }
                progressView.invalidate();
            }
        };
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Receives each track point from iterateTrackPoints and keeps the lap totals and the last
     * point seen between incremental loads.
     */
    final class LapStatsAccumulator implements Callback {
        TrackPoint lastSample;

        private SessionMetrics tracker;

        /**
         * Built with the lapLength current when the accumulator is created, so a new lap length
         * needs a new accumulator.
         */
        LapTimes lapStats = new LapTimes(lapLength);

        public LapStatsAccumulator(SessionMetrics tracker) {
            this.tracker = tracker;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public boolean accept(Object item) {
            final TrackPoint sample = (TrackPoint) item;

            // When the point belongs to a different track period than the last one, the tracker
            // location is reset so no distance is counted across the gap.
            boolean newTrackPeriod = lastSample != null && !lastSample.trackPeriod.equals(sample.trackPeriod);

            if (newTrackPeriod) {
                tracker.resetLocation();
            }

            double totalDistance2 = tracker.totalDistance();

            tracker.addSample(sample);

            // The distance added by this point is the difference of the tracker totals before and
            // after it, kept at 0 or more.
            double distanceDelta = Math.max(0, tracker.totalDistance() - totalDistance2);

            long timeDelta = sample.timeDelta;
            lapStats.processTime(distanceDelta, timeDelta, sample.moving);

            lastSample = sample;
            // Returns true for every point.
            return true;
        }
    }

}
