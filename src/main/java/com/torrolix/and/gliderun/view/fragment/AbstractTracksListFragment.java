/*
 * Lists tracks or routes, loads them through the subclass's loadSessions, and runs delete, export
 * and single-track actions on the checked rows. onResume creates a ServiceBinder whose bound
 * callback starts a forced load on the main looper. onPause clears the refresh listener and
 * unbinds, so actions that use the service belong between the two calls. Search text,
 * pull-to-refresh and the row bookmark button all lead to loadSessions; refresh and bookmark pass
 * force true. The query and the checked positions are saved into the state bundle under keys the
 * subclass supplies.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.service.ExportFormat;
import com.torrolix.and.gliderun.domain.service.LapListener;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.fragment.util.SwipeRefreshListFragment;
import com.torrolix.and.gliderun.view.util.ImageDisplayConfig;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.ResultListener;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply loadSessions and the two bundle keys. Row binding checks
 * sessionService.service for null; the delete, export and single-track actions read it directly.
 */
public abstract class AbstractTracksListFragment extends SwipeRefreshListFragment
        implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    static final String TAG = "AbstractTracksListFragment";

    public SparseBooleanArray checkedItems;

    /**
     * Passed to every reload and saved in onSaveInstanceState; no shown method assigns it.
     */
    public String query;

    /**
     * A new binder is created on each onResume and unbound in onPause; its service field is read
     * at call time, not cached.
     */
    public ServiceBinder<SessionService> sessionService;

    /**
     * Medium date with short time in the default locale, fixed when the fragment is constructed;
     * used for the start date line of each row.
     */
    DateFormat dateFormat = DateFormat
            .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());

    /**
     * trackActive is the id of the active route, compared with each track's id; editable enables
     * the bookmark toggle and the bold name on the active row.
     */
    public final SelectableArrayAdapter<TrackActivity> createAdapter(final List<TrackActivity> list,
            final long trackActive, final boolean editable) {
        SelectableArrayAdapter<TrackActivity> adapter = new SelectableArrayAdapter<TrackActivity>(getActivity(),
                R.layout.list_item_session, list) {
            @Override
            public final void bindView(final View view, final TrackActivity track, final int position) {
                final ImageButton button = ((ImageButton)(view.findViewById(R.id.list_item_session_active)));
                final boolean active = track.id == trackActive;

                // Deleted tracks show the remove icon and get no click listener here, so the
                // deleted state takes precedence over editable.
                if (track.deleted) {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_remove));
                    ViewUtils.setViewVisible(button, true);
                } else if (editable) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Tapping the active row's bookmark stores -1 and clears it; tapping
                            // any other row makes its id active, e.g. tapping track 7 while 3 is
                            // active stores 7.
                            if (active) {
                                AppSettings.putInt("track_route_active", -1);
                            } else {
                                AppSettings.putInt("track_route_active", track.id);
                            }

                            // Reload with force true so the rows pick up the new active id.
                            loadSessions(query, true);
                        }
                    });

                    button.setImageDrawable(
                            getResources().getDrawable(active ? R.drawable.ic_fa_bookmark : R.drawable.ic_fa_bookmark_o));
                    ViewUtils.setViewVisible(button, true);
                } else {
                    // Non-editable lists hide the button for every row that is not deleted.
                    ViewUtils.setViewVisible(button, false);
                }

                TextView name = ((TextView)(view.findViewById(R.id.list_item_session_data)));

                // A null session type falls back to global so the icon lookup always has drawable
                // and colour resources.
                SessionType sessionType = (track.sessionType != null) ? track.sessionType : SessionType.global;

                ((ImageView)(view.findViewById(R.id.list_item_session_type))).setImageDrawable(ViewUtils
                        .getDrawable(sessionType.drawableResourceId, sessionType.colorResourceId, getActivity()));

                // The row text is built as HTML: the name, an optional deleted marker, then a
                // small block with creator, manual mark, class name, provider and start date.
                StringBuilder sbData = new StringBuilder();

                if (editable && active) {
                    sbData.append("<b>").append(track.name).append("</b>");
                } else {
                    sbData.append(track.name);
                }

                if (track.deleted) {
                    sbData.append("<br/>").append("<b>").append("*DELETED*").append("</b>");
                }

                sbData.append("<br/>").append("<small>");

                if (track.getDataCreator() != null) {
                    sbData.append(track.getDataCreator());
                }

                if (track.isManual()) {
                    sbData.append(" (M)");
                }

                sbData.append(this.getClass().getSimpleName());

                if (track.getDataProvider() != null) {
                    sbData.append(" (").append(track.getDataProvider()).append(")");
                }

                // The start date shows only when both dates exist and differ; a track whose start
                // equals its end shows no date, and its duration view below is hidden.
                if (track.dateStart != null && track.dateEnd != null && !track.dateEnd.equals(track.dateStart)) {
                    sbData.append("<br/>").append(dateFormat.format(track.dateStart));
                }

                name.setText(Html.fromHtml(sbData.append("</small>").toString()));

                TextView viewT = ((TextView)(view.findViewById(R.id.list_item_session_time)));

                // GONE removes the duration view from the layout, so rows without a time span take
                // no space for it.
                if (track.dateStart != null && track.dateEnd != null && !track.dateEnd.equals(track.dateStart)) {
                    viewT.setText(Html.fromHtml(TimeFormat.formatHmsFromMillis(track.getTimeTotal(), true, true)));

                    ViewUtils.setDrawable(viewT, Metric.TIME_TOTAL, true, true);

                    viewT.setVisibility(View.VISIBLE);
                } else {
                    viewT.setVisibility(View.GONE);
                }

                TextView stat0 = ((TextView)(view.findViewById(R.id.list_item_session_distance)));

                // Distance is always shown, even when the duration is hidden.
                stat0.setText(Html.fromHtml(DistanceUnit.formatDistanceAuto(track.statDistance, true, true)));

                ViewUtils.setDrawable(stat0, Metric.DISTANCE, true, true);

                final ImageView imageView = (ImageView)view.findViewById(R.id.list_item_session_image);

                // Layouts without the image view skip the thumbnail lookup entirely.
                if (imageView != null) {
                    SessionService service = sessionService.service;

                    // Before the binder connects, service is null and rows bind without a
                    // thumbnail; a later reload can fill it in.
                    if (service != null) {
                        service.loadThumbnailUrl(track, new ResultListener<String>() {
                            @Override
                            public void onResult(final String imageUrl) {
                                if (StringUtils.isNotEmpty(imageUrl)) {
                                    ViewUtils.getImageLoader(getContext())
                                            .displayImage(imageUrl, imageView, ImageDisplayConfig.displayOptions,
                                                    ImageDisplayConfig.fadeListener);
                                }
                            }
                        });
                    }
                }
            }
        };
        return adapter;
    }

    /**
     * Returns true by default and is not final, so a subclass can override it to change which
     * tracks confirmDelete collects and the flag passed to markSessionDeleted.
     */
    public boolean isRouteMode() {
        return true;
    }

    /**
     * The title and message are plural when the checked array holds more than one entry; only the
     * discard button acts, and cancel or back just dismisses the dialog.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void confirmDelete(final ActionMode mode, final CheckableListAdapter adapter) {
        final SparseBooleanArray checked = adapter.getCheckedItemPositions();
        final boolean multiple = checked.size() > 1;

        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(multiple ? R.string.sessions_remove_confirm_title : R.string.session_remove_confirm_title)
                .setMessage(
                        multiple ? R.string.sessions_remove_confirm_message : R.string.session_remove_confirm_message)
                .setPositiveButton(R.string.general_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tracks are collected when discard is tapped, from the checked array
                        // captured when the dialog opened; entries whose value is false are
                        // skipped.
                        final List<TrackActivity> list = new ArrayList<TrackActivity>();

                        for (int i = 0; i < checked.size(); i++) {
                            if (checked.valueAt(i)) {
                                final int position = checked.keyAt(i);
                                final TrackActivity track = (TrackActivity) adapter.getItem(position);

                                // In route mode this keeps deleted tracks and tracks that are not
                                // sessions; outside route mode every checked track is kept. E.g.
                                // in route mode a live session that is not deleted is skipped.
                                if (track.deleted
                                        || (isRouteMode() && !track.isSession()) || !isRouteMode()) {
                                    list.add(track);
                                }
                            }
                        }

                        // Marking runs in doInBackground, off the UI thread, on
                        // AppUtils.serialExecutor; this method neither waits for it nor reloads
                        // the list.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(final Void... params) {
                                SessionService service = sessionService.service;
                                // The route flag is read once and used for the whole batch.
                                boolean routeMode = isRouteMode();
                                for (TrackActivity track : list) {
                                    service.markSessionDeleted(track, routeMode);
                                }
                                return null;
                            }
                        }.executeOnExecutor(AppUtils.serialExecutor);
                    }
                }).setNegativeButton(R.string.general_cancel, null).setCancelable(true).show();
    }

    /**
     * Shows the EXPORT_FORMATS names as a picker; picking one collects the checked tracks, closes
     * the action mode and starts the export.
     */
    public final void exportSessions(final ActionMode mode, final CheckableListAdapter adapter) {
        final SparseBooleanArray checked = adapter.getCheckedItemPositions();
        final boolean multiple = checked.size() > 1;

        DialogInterface.OnClickListener exportListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final List<TrackActivity> list = new ArrayList<TrackActivity>();

                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        final int position = checked.keyAt(i);
                        final TrackActivity track = (TrackActivity) adapter.getItem(position);
                        list.add(track);
                    }
                }

                mode.finish(); // Action picked, so close the CAB
                // which is the index of the picked row; its name in EXPORT_FORMATS is turned into
                // the ExportFormat constant of the same name, and Math.max turns a negative index
                // into 0.
                final ExportFormat exportFormat = ExportFormat.valueOf(SessionService.EXPORT_FORMATS[Math.max(0, which)]);

                // With several tracks the toast shows their count; otherwise it names the first
                // track.
                if (list.size() > 1) {
                    Toaster.postToast(getString(R.string.track_routes_export_start, String.valueOf(list.size())));
                } else {
                    Toaster.postToast(getString(R.string.track_route_export_start, list.get(0).name));
                }

                // Each listener callback posts a toast naming its track; progress updates are
                // ignored.
                sessionService.service.exportSessions(list, exportFormat, new LapListener() {
                    @Override
                    public void onLapStart(final TrackActivity track) {
                        Toaster.postToast(getString(R.string.track_route_export_end, track.name));
                    }

                    @Override
                    public void onLapEnd(final TrackActivity track) {
                        Toaster.postToast(getString(R.string.track_route_export_failed, track.name));
                    }

                    @Override
                    public void onTimeChanged(final long current, final long total) {
                    }
                });

                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(getActivity())
                .setTitle(multiple ? R.string.sessions_export_confirm_title : R.string.session_export_confirm_title)
                .setItems(SessionService.EXPORT_FORMATS, exportListener).setCancelable(true).show();
    }

    /**
     * Every text change reloads without force; returning false lets SearchView keep its default
     * handling.
     */
    @Override
    public final boolean onQueryTextChange(final String query) {
        loadSessions(query, false);

        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        loadSessions(query, false);
        return false;
    }

    /**
     * Loads and shows the tracks matching query; force is true from refresh, the bookmark toggle
     * and service binding, and false from search.
     */
    public abstract void loadSessions(String query, boolean force);

    /**
     * Releases the binding made in onResume, so the two calls must stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        setOnRefreshListener(null);

        sessionService.unbind(getActivity());
    }

    @Override
    public void onRefresh() {
        loadSessions(query, true);
    }

    /**
     * Registers the refresh listener again, shows the spinner through setRefreshingLater, and
     * binds a fresh ServiceBinder; the first load waits until the service is bound.
     */
    @Override
    public void onResume() {
        super.onResume();

        setOnRefreshListener(this);
        setRefreshingLater(true);

        sessionService = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceBound(SessionService service) {
                // The load is posted to the main looper, so loadSessions runs on the UI thread
                // whatever thread delivers onServiceBound.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadSessions(query, true);
                    }
                });
            }
        };
    }

    /**
     * The query is always saved; the checked positions are saved only when at least one item is
     * checked, so the selection key is absent otherwise.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(getQueryKey(), query);

        // The cast requires the list adapter to be a CheckableListAdapter or null.
        CheckableListAdapter listAdapter = (CheckableListAdapter)getListAdapter();

        if (listAdapter != null && listAdapter.getCheckedItemCount() > 0) {
            outState.putParcelable(getSelectionKey(), new SparseBooleanArrayParcelable(
                    listAdapter.getCheckedItemPositions()));
        }
    }

    /**
     * Bundle key for the saved checked positions, supplied by each subclass.
     */
    public abstract String getSelectionKey();

    /**
     * Bundle key for the saved query text, supplied by each subclass.
     */
    public abstract String getQueryKey();

    /**
     * Collects the checked tracks in key order, closes the action mode, then passes only the first
     * one to exportToGoogleEarth; list.get(0) needs at least one entry whose value is true.
     */
    public final void actionSingleSession(final ActionMode mode, final CheckableListAdapter adapter) {
        final SparseBooleanArray checked = adapter.getCheckedItemPositions();
        final List<TrackActivity> list = new ArrayList<TrackActivity>();

        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                final int position = checked.keyAt(i);
                final TrackActivity track = (TrackActivity) adapter.getItem(position);
                list.add(track);
            }
        }

        mode.finish(); // Action picked, so close the CAB
        sessionService.service.exportToGoogleEarth(list.get(0));
    }

}
