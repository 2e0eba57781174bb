/*
 * Lists the segments of one track activity, using the same service binding pattern as the track
 * point list. The activity id is read from the arguments in onCreateView. A binder is created on
 * resume and unbound on pause. When the service connects, a main-thread task loads the activity,
 * copies its trackPeriods into a list and installs an adapter; each row shows the session icon,
 * the start and end dates and the duration. Tapping a row opens the segment detail screen.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.TrackSegmentDetailActivity;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackSegmentListFragment extends ListFragment implements OnClickListener {
    static final String TAG = "TrackSegmentListFragment";
    /**
     * Recreated on each resume and unbound in onPause, so onPause depends on onResume having run
     * before it.
     */
    public ServiceBinder<SessionService> sessionServiceBinder;
    /**
     * Holds the id from the "com.torrolix.and.gliderun.id" argument, which is passed to
     * getActivityById.
     */
    Integer segmentId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        segmentId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // There is no blocking flag here, so every tap starts the detail activity.
        TrackSegment segment = (TrackSegment) getListAdapter().getItem(position);

        Intent intent = new Intent();
        intent.setClass(getActivity(), TrackSegmentDetailActivity.class);

        ArgumentReader.putIntegerExtra(intent, "com.torrolix.and.gliderun.track_segment_id", segment.id);

        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the binder created in onResume.
        sessionServiceBinder.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        sessionServiceBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public final void onServiceConnected(SessionService o) {
                // The work runs on the main looper, so list and adapter changes happen on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        // Nothing is loaded if the fragment has been detached or the service is no
                        // longer held.
                        if (isAdded() && sessionServiceBinder.service != null) {
                            final TrackActivity trackActivity = DataAccess.getInstance().getTrackActivityById(segmentId);

                            if (getView() != null) {
                                // Saved before replacing the adapter and restored at the end, so a
                                // reload keeps the scroll position.
                                Parcelable state = getListView().onSaveInstanceState();

                                // The segments are copied into a new ArrayList, so the adapter
                                // holds its own list instead of the activity's collection.
                                List<TrackSegment> segments = new ArrayList<TrackSegment>(trackActivity.trackPeriods);
                                setListAdapter(new SelectableArrayAdapter(
                                        getActivity(), R.layout.list_item_track_segment, segments) {

                                    @Override
                                    public final void bindView(View view, Object item, final int position) {
                                        TrackSegment src = (TrackSegment) item;
                                        TextView dataText = (TextView) view.findViewById(R.id.list_item_track_segment_data);

                                        // Every row shows the same icon, from the activity's
                                        // sessionType, falling back to SessionType.global when it
                                        // is null.
                                        SessionType type = trackActivity.sessionType != null ? trackActivity.sessionType : SessionType.global;
                                        ((ImageView) view.findViewById(R.id.list_item_session_type)).setImageDrawable(getResources().getDrawable(type.drawableResourceId));

                                        StringBuilder dataSb = new StringBuilder();
                                        if (src.dateStart != null) {
                                            dataSb.append(TimeFormat.formatWeekYear(src.dateStart));
                                        }
                                        // The break is always added, so a missing start date
                                        // leaves an empty first line; the end date gets its break
                                        // only when present.
                                        dataSb.append("<br/>");
                                        if (src.dateEnd != null) {
                                            dataSb.append(TimeFormat.formatWeekYear(src.dateEnd));
                                            dataSb.append("<br/>");
                                        }
                                        dataSb.append("<small>");
                                        // Debug info
                                        if (AppUtils.isDebuggable()) {
                                            dataSb.append("<br/>").append("id=").append(src.id);

                                            dataSb.append("<br/>").append(src.fitnesssyncerSyncId);
                                            dataSb.append("<br/>").append(src.fitnesssyncerSyncDate);
                                            dataSb.append("<br/>").append(src.lastModified);

                                            dataSb.append("<br/>");
                                        }
                                        dataSb.append("</small>");

                                        dataText.setText(Html.fromHtml(dataSb.toString()));

                                        TextView timeText = (TextView) view.findViewById(R.id.list_item_track_segment_time);
                                        // There is no view holder here, so the lookup and icon
                                        // setup repeat on every bind.
                                        ViewUtils.setDrawable(timeText, Metric.TIME_TOTAL, true, true);

                                        // The duration is hidden when either date is missing or
                                        // both are equal; otherwise getTimeDelta is formatted as
                                        // hours, minutes and seconds, and the view is made visible
                                        // again for recycled rows.
                                        if (src.dateStart == null || src.dateEnd == null || src.dateEnd.equals(src.dateStart)) {
                                            timeText.setVisibility(View.GONE);
                                        } else {
                                            timeText.setText(Html.fromHtml(TimeFormat.formatHmsFromMillis(src.getTimeDelta(), true, true)));
                                            timeText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });

                                // Puts back the list state captured before the adapter was
                                // swapped.
                                getListView().onRestoreInstanceState(state);
                            }
                        }
                    }
                });
            }
        };

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
