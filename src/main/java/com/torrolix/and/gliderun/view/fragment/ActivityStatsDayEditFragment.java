/*
 * Lets the user set or clear the sleep override of one day. onCreateView works out the day's start
 * from stats_id (or the current time) and starts a background load of that day's segment of the
 * global activity, getting or creating both; when the segment holds both override times, the check
 * box and the two time fields are filled from it. The segment field stays null until that load
 * ends, and the save action does nothing before then. save writes the parsed times, or nulls, into
 * the segment and then, off the main thread, stores it and asks the session service bound in
 * onResume to invalidate that day's stats.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Edits the day that stats_id names: the sleep period that overrides the detected one in the day's
 * stats, stored on the day's segment of the global activity.
 */
public class ActivityStatsDayEditFragment extends Fragment {
    static final String TAG = ActivityStatsDayEditFragment.class.getSimpleName();
    private CompoundButton sleepOverrideCheck;
    private EditText sleepStartText;
    private EditText sleepEndText;
    private ServiceBinder<SessionService> sessionBinding;
    /**
     * Only dayStart is set on this summary; it is the base for timeInDay, for localDayEnd and for
     * the date passed to invalidateStats.
     */
    private DaySummary day;
    /**
     * Null until the background load returns, then shared by onOptionsItemSelected and save.
     */
    private TrackSegment segment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_activity_stats_day_edit, container, false);
        sleepOverrideCheck = (CompoundButton) view.findViewById(R.id.stats_day_sleep_override);
        sleepStartText = (EditText) view.findViewById(R.id.stats_day_sleep_start);
        sleepEndText = (EditText) view.findViewById(R.id.stats_day_sleep_end);

        // With no stats_id argument the current day is edited.
        Long statsId = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);
        day = new DaySummary();
        // Normalized to the start of the day, so each parsed time of day is added to it as an
        // offset.
        day.dayStart = DaySummary.startOfDay(statsId != null ? new Date(statsId) : new Date()).getTimeInMillis();

        new AsyncTask<Void, Void, TrackSegment>() {
            @Override
            protected TrackSegment doInBackground(Void... params) {
                DataAccess dataAccess = DataAccess.getInstance();
                return dataAccess.getOrCreateSegment(dataAccess.getOrCreateGlobalActivity(), new Date(day.dayStart));
            }

            @Override
            protected void onPostExecute(TrackSegment result) {
                // Stored before the checks below, so a day with no override yet can still be
                // saved.
                segment = result;
                // Both ends must be set for the fields to be filled; otherwise the check box and
                // fields stay as inflated.
                if (!isAdded() || result.sleepOverrideStart == null || result.sleepOverrideEnd == null) {
                    return;
                }
                sleepOverrideCheck.setChecked(true);
                sleepStartText.setText(TimeFormat.formatTime(result.sleepOverrideStart));
                sleepEndText.setText(TimeFormat.formatTime(result.sleepOverrideEnd));
            }
        }.executeOnExecutor(AppUtils.serialExecutor);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Built without a bound callback, so the service is read only when save runs and may still
        // be null then.
        sessionBinding = new ServiceBinder<SessionService>(SessionService.class, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        sessionBinding.unbind(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Nothing is saved before the day's segment has loaded.
                if (segment != null) {
                    save();
                    getActivity().finish();
                }
                return true;
            case R.id.action_discard:
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void save() {
        if (sleepOverrideCheck.isChecked()) {
            // Each field is parsed as a time of day and placed by timeInDay, so a 23:00 start and
            // a 07:00 end land on either side of midnight.
            segment.sleepOverrideStart = new Date(timeInDay(TimeFormat.parseTimeOfDay(sleepStartText.getText().toString())));
            segment.sleepOverrideEnd = new Date(timeInDay(TimeFormat.parseTimeOfDay(sleepEndText.getText().toString())));
        } else {
            // Unchecking removes the override, whatever the two text fields still hold.
            segment.sleepOverrideStart = null;
            segment.sleepOverrideEnd = null;
        }
        // Captured before posting, so the runnable works on the segment and service as they are at
        // save time; with no bound service only the store happens.
        final TrackSegment saved = segment;
        final SessionService sessionService = sessionBinding.service;
        AppUtils.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DataAccess.getInstance().saveTrackSegment(saved, true);
                // The day, and every period holding it, is computed again with the new sleep.
                if (sessionService != null) {
                    sessionService.invalidateStats(new Date(day.dayStart), true, true, true, true);
                }
            }
        });
    }

    /**
     * Places a time of day inside the day's window, which opens the evening before: 23:00 falls on
     * the previous day and 07:00 on the day itself.
     */
    long timeInDay(Calendar timeOfDay) {
        // Only the hour and minute of the parsed time are used; seconds and the date fields are
        // ignored.
        long time = day.dayStart + timeOfDay.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS + timeOfDay.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS;
        // A time at or past the local day end is moved back one day into the previous evening.
        return time >= day.localDayEnd() ? time - DateUtils.DAY_IN_MILLIS : time;
    }
}
