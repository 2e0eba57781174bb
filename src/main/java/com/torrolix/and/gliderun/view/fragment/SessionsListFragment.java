/*
 * Lists tracked sessions, optionally limited to a date period or switched to deleted sessions, and
 * keeps a floating action button in step with the tracking service. Loading runs on an AsyncTask
 * that reads DataAccess, swaps in a new checkable adapter, keeps the list scroll position and
 * re-applies any restored selection. On API 11 and later a multi-choice action mode offers edit,
 * delete, export, undelete, select-all and Google Earth actions and shows a summary of the focused
 * session. A ServiceBinder is created in onResume and unbound in onPause; listener callbacks and
 * service events refresh the button icon on the main thread.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.RoutesActivity;
import com.torrolix.and.gliderun.SessionDetailActivity;
import com.torrolix.and.gliderun.SessionEditActivity;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionsListFragment extends AbstractTracksListFragment implements SearchView.OnQueryTextListener, View.OnClickListener, TrackService.TrackPeriodListener, ListFragmentCallbacks {
    /**
     * Prefix for the saved-state keys below, which are also handed to the base class through
     * getSelectionKey and getQueryKey.
     */
    private static final String TAG34 = SessionsListFragment.class.getSimpleName();
    private static final String filterStateKey = TAG34 + "filter";
    private static final String selectionStateKey = TAG34 + "selection";
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; clicks and onDataCleared
     * check it.
     */
    private ActionMode actionMode;
    private FloatingActionButton actionButton;

    /**
     * Activity-level container for the summary pane; null when the activity layout has none, which
     * turns every summary call into a no-op.
     */
    private View summaryView;
    private MenuItem searchItem;
    /**
     * When true, loads return deleted sessions, the search item is hidden and the undelete action
     * is shown.
     */
    private boolean showDeleted;
    /**
     * Read from arguments in onCreateView; a non-null start means the list is restricted to a
     * period and the button stays hidden.
     */
    private Date periodStart;
    private Date periodEnd;

    /**
     * Replaced with a new binder on every onResume and unbound in onPause, so it is null before
     * the first resume.
     */
    ServiceBinder<TrackService> trackServiceConnection;

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    private boolean isSummaryShown() {
        return summaryView != null;
    }

    @Override
    public boolean isRouteMode() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case R.id.action_show_deleted:
                // The reload is forced, because an unforced load with the current query would
                // return before fetching.
                showDeleted = !showDeleted;
                loadSessions(null, true);
                break;
            case R.id.action_routes:
                Intent i = new Intent();
                i.setClass(getActivity(), RoutesActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up in the activity rather than this fragment's view, since the summary pane lives
        // outside the list.
        summaryView = getActivity().findViewById(R.id.session_summary);

        if (!hasPeriod()) {
            // The button follows list scrolling only when it is visible, that is, when no period
            // is set.
            actionButton.attachToListView(getListView());
        }

        if (Build.VERSION.SDK_INT >= 11) {
            // Modal multi-choice makes checking an item start the action mode handled by
            // modeListener below.
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public final boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Checking the long-pressed row is what opens the action mode; returning true
                    // stops it also counting as a click.
                    getListView().setItemChecked(position, true);
                    return true;
                }
            });

            AbsListView.MultiChoiceModeListener modeListener = new AbsListView.MultiChoiceModeListener() {

                private MenuItem googleEarthItem;
                private MenuItem editItem;
                private MenuItem undeleteItem;

                @Override
                public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    // The list adapter is always built by createAdapter, and the code relies on it
                    // being a CheckableListAdapter.
                    final CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();

                    switch (item.getItemId()) {
                        case R.id.action_session_edit:
                            int selected = listAdapter.getSelectedCount();
                            openSession((TrackActivity) getListAdapter().getItem(selected));
                            mode.finish();
                            break;
                        case R.id.action_sessions_discard:
                            confirmDelete(mode, listAdapter);
                            break;
                        case R.id.action_session_google_earth:
                            actionSingleSession(mode, listAdapter);
                            break;
                        case R.id.action_sessions_export:
                            exportSessions(mode, listAdapter);
                            break;
                        case R.id.action_sessions_undelete:
                            undeleteSessions(listAdapter, mode);
                            break;
                        case R.id.action_select_all:
                            // Checking through the ListView rather than the adapter fires
                            // onItemCheckedStateChanged for each row, which updates the count and
                            // adapter state.
                            for (int i = 0; i < listAdapter.getCount(); i++) {
                                if (!listAdapter.isItemChecked(i)) {
                                    getListView().setItemChecked(i, true);
                                }
                            }
                            break;
                        default:
                            // Unhandled items go to the activity's menu handling with feature id
                            // 0.
                            return getActivity().onMenuItemSelected(0, item);
                    }
                    return false;
                }

                @Override
                public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.menu_sessions_contextual, menu);
                    // Saved so isActionModeActive and onDataCleared can see and end the mode.
                    actionMode = mode;
                    googleEarthItem = menu.findItem(R.id.action_session_google_earth);
                    editItem = menu.findItem(R.id.action_session_edit);
                    undeleteItem = menu.findItem(R.id.action_sessions_undelete);

                    undeleteItem.setVisible(showDeleted);
                    // The button is hidden while rows are selected and restored in
                    // onDestroyActionMode.
                    ViewUtils.setFabVisible(actionButton, false);

                    return true;
                }

                @Override
                public final void onDestroyActionMode(ActionMode mode) {
                    CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();

                    // The adapter can be null if the mode is torn down before any list was loaded.
                    if (listAdapter != null) {
                        listAdapter.clearChoices();
                    }
                    actionMode = null;
                    if (isSummaryShown()) {
                        summaryView.setVisibility(View.GONE);
                    }
                    // The button comes back only for unrestricted lists, matching its state in
                    // onCreateView.
                    ViewUtils.setFabVisible(actionButton, !hasPeriod());
                }

                @Override
                public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();
                    // The ListView's checked state is mirrored into the adapter, which the delete,
                    // export and undelete helpers read.
                    listAdapter.setItemChecked(position);
                    int checkedCount = listAdapter.getCheckedItemCount();
                    // Unchecking the last row ends the mode, which clears choices and hides the
                    // summary.
                    if (checkedCount == 0) {
                        mode.finish();
                        return;
                    } else {
                        if (checked) {
                            TrackActivity trackEntity = (TrackActivity) getListAdapter().getItem(position);
                            showSessionSummary(trackEntity.id);
                        } else {
                            TrackActivity trackEntity = (TrackActivity) getListAdapter().getItem(listAdapter.getSelectedCount());
                            showSessionSummary(trackEntity.id);
                        }
                    }
                    // Edit and Google Earth act on one session, so with two rows checked both are
                    // disabled and the title reads "2".
                    ViewUtils.setMenuItemEnabled(googleEarthItem, checkedCount == 1);
                    ViewUtils.setMenuItemEnabled(editItem, checkedCount == 1);
                    mode.setTitle(String.valueOf(checkedCount));
                }
            };
            getListView().setMultiChoiceModeListener(modeListener);

        } else {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating_action_button) {
            final FragmentActivity activity = getActivity();
            if (activity instanceof NavigationHost) {
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... v) {
                        boolean active = false;

                        // The service is null until the binder connects; with no service the
                        // result stays false and the choice dialog is shown.
                        TrackService trackService = trackServiceConnection.service;
                        if (trackService != null) {
                            // A paused service still counts as active, as does an open, started
                            // session.
                            if (trackService.isPaused()) {
                                active = true;
                            } else {
                                TrackActivity session = trackService.getSession();

                                if (session != null && session.isOpen() && session.isStarted()) {
                                    active = true;
                                }
                            }
                        }

                        return active;
                    }

                    @Override
                    protected void onPostExecute(Boolean active) {
                        // With an active session the button jumps to the tracking screen instead
                        // of offering a new session.
                        if (active) {
                            ((NavigationHost) activity).navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_TRACKING"), false, null);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            String[] opciones = new String[] {getString(R.string.session_tracked_new), getString(R.string.session_new_manual)};
                            builder.setItems(opciones, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), SessionEditActivity.class);
                                    // Display mode 1 is passed for the first option (a tracked
                                    // session) and 2 for the second (a manual one).
                                    ArgumentReader.putIntegerExtra(intent, "com.torrolix.and.gliderun.session_display_mode", which == 0 ? 1 : 2);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(true).create().show();
                        }
                        // Menus are rebuilt after either branch so the activity reflects the
                        // current tracking state.
                        activity.supportInvalidateOptionsMenu();
                    }

                };

                // Runs on the app's serial executor, so these checks are queued one after another.
                task.executeOnExecutor(AppUtils.serialExecutor);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setQueryHint(getResources().getString(R.string.general_search));
            // A query restored from saved state re-expands the search field with that text, and
            // clearFocus keeps the keyboard from opening.
            if (!TextUtils.isEmpty(query)) {
                MenuItemCompat.expandActionView(searchItem);
                searchView.setQuery(query, false);
                searchView.clearFocus();
            }
            searchView.setOnQueryTextListener(this);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Period arguments are read before anything else so hasPeriod is valid for the button
        // setup below.
        periodStart = ArgumentReader.getDateArgument("com.torrolix.and.gliderun.period_start", this);
        periodEnd = ArgumentReader.getDateArgument("com.torrolix.and.gliderun.period_end", this);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        // The button layout is added into the base class's content view, then found through the
        // returned root view.
        inflater.inflate(R.layout.widget_floating_action_button, (ViewGroup) contentView);

        actionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        actionButton.setOnClickListener(this);
        if (hasPeriod()) {
            actionButton.setVisibility(View.GONE);
        }

        // The restored query and selection are consumed by onCreateOptionsMenu and the next
        // loadSessions; checkedItems is cleared once applied.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(filterStateKey);
            checkedItems = savedInstanceState.getParcelable(selectionStateKey);
        }

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // While the action mode is active, a tap toggles selection rather than opening the
        // session.
        if (!isActionModeActive()) {
            openSession((TrackActivity) getListAdapter().getItem(position));
        }
    }

    private void openSession(TrackActivity trackEntity) {
        FragmentActivity activity = getActivity();
        if (isAdded() && trackEntity != null) {
            // Only an open session from the local provider goes back to the live tracking screen;
            // any other session opens the detail screen.
            if (trackEntity.isOpen() && TrackDataProvider.local.equals(trackEntity.getDataProvider())) {
                if (activity instanceof NavigationHost) {
                    ((NavigationHost) activity).navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_TRACKING"), true, null);
                    activity.supportInvalidateOptionsMenu();
                }
            } else {
                Intent i = new Intent();
                i.setClass(activity, SessionDetailActivity.class);
                ArgumentReader.putIntegerExtra(i, "com.torrolix.and.gliderun.id", trackEntity.id);
                // Display mode 2 is sent for a session without track periods, such as a manually
                // entered one, and 0 otherwise.
                ArgumentReader.putIntegerExtra(i, "com.torrolix.and.gliderun.session_display_mode", trackEntity.trackPeriods.isEmpty() ? 2 : 0);
                startActivity(i);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the binder created in onResume.
        trackServiceConnection.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // On binding, this fragment registers for period updates; on unbinding it deregisters and
        // resets the button icon.
        trackServiceConnection = new ServiceBinder(TrackService.class, getActivity()) {
            @Override public void onServiceBound(Object service) {
                super.onServiceBound(service);
                TrackService trackService = (TrackService) service;

                trackService.addTrackPeriodListener(SessionsListFragment.this);
            }

            @Override public void onServiceUnbound(Object service) {
                TrackService trackService = (TrackService) service;
                trackService.removeTrackPeriodListener(SessionsListFragment.this);

                refreshActionButton();
            }

        };

    }

    private boolean hasPeriod() {
        return periodStart != null;
    }

    /**
     * Replaces the summary only when it shows a different session or none, so rechecking the same
     * session keeps the existing pane. Uses the parent manager because the container is in the
     * activity layout.
     */
    public final void showSessionSummary(int id) {
        if (!isSummaryShown()) {
            return;
        }
        SessionSummaryFragment summaryFragment = (SessionSummaryFragment) getFragmentManager().findFragmentById(R.id.session_summary);
        if (summaryFragment == null || summaryFragment.sessionId == null || summaryFragment.sessionId.intValue() != id) {
            summaryView.setVisibility(View.VISIBLE);
            summaryFragment = new SessionSummaryFragment();
            Bundle args = new Bundle();
            args.putInt("com.torrolix.and.gliderun.id", id);
            summaryFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.session_summary, summaryFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }
    }

    @SuppressWarnings("unchecked")
    private void refreshActionButton() {
        // The session is read off the main thread and the icon is set in onPostExecute; a null
        // service or session gives the new-session icon.
        new AsyncTask<Void, Void, TrackActivity>() {

            @Override
            protected TrackActivity doInBackground(Void... params) {

                TrackService trackService = trackServiceConnection.service;
                if (trackService == null) {
                    return null;
                }
                TrackActivity session = trackService.getSession();
                return session;

            }

            @Override
            protected void onPostExecute(TrackActivity session) {
                try {
                    boolean open = session != null && session.isOpen() && session.isStarted();
                    // A detached fragment has no resources, so the icon is left unchanged.
                    if (getActivity() != null) {
                        actionButton.setDrawable(getResources().getDrawable(open ? R.drawable.runner_inverse : R.drawable.ic_action_new_inverse));
                    }
                } catch (Exception e) {
                    Logs.logException(TAG34, e);
                }
            }

        }.execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void loadSessions(final String filter, boolean force) {
        // Loads requested before attach or after detach are ignored.
        if (!isAdded()) {
            return;
        }

        ((NavigationHost) getActivity()).setActionBarSubtitle(TimeFormat.formatDateRange(periodStart, periodEnd));

        if (searchItem != null) {
            searchItem.setVisible(!showDeleted);
        }

        // An unforced call whose filter equals the current query returns early: with query "run",
        // loadSessions("run", false) fetches nothing. A null filter is never skipped.
        if (!force && filter != null && filter.equals(query)) {
            return;
        }
        setRefreshing(true);

        query = filter;

        AsyncTask<Object, Void, List<TrackActivity>> task = new AsyncTask<Object, Void, List<TrackActivity>>() {

            @Override
            protected List<TrackActivity> doInBackground(Object... params) {
                // Deleted sessions ignore both the filter and the period.
                return showDeleted ? DataAccess.getInstance().getDeletedActivities() : DataAccess.getInstance()
                        .getActivities(filter, periodStart, periodEnd);
            }

            @Override
            protected void onPostExecute(List<TrackActivity> result) {
                try {
                    if (getView() != null) {
                        // The list's scroll state is saved before the adapter swap and restored
                        // after it, so reloading keeps the user's position.
                        Parcelable state = getListView().onSaveInstanceState();
                        SessionsListFragment.this.setListAdapter(createAdapter(result, -1, false));
                        getListView().onRestoreInstanceState(state);
                    }

                    // Restored selections are applied once to the fresh adapter, then checkedItems
                    // is nulled so later reloads keep the current selection.
                    if (getView() != null && checkedItems != null && checkedItems.size() > 0) {
                        for (int i = 0, j = checkedItems.size(); i < j; i++) {
                            getListView().setItemChecked(checkedItems.keyAt(i), checkedItems.valueAt(i));
                        }
                        CheckableListAdapter adapter = (CheckableListAdapter) getListAdapter();
                        TrackActivity trackEntity = (TrackActivity) getListAdapter().getItem(adapter.getSelectedCount());
                        showSessionSummary(trackEntity.id);
                        checkedItems = null;
                    }
                    // Any exception in this block is logged, and the refreshing indicator then
                    // stays on.
                    setRefreshing(false);
                } catch (Exception e) {
                    Logs.logException(TAG34, e);
                }
            }
        };

        task.execute();

        // The icon refresh runs alongside each load, which is not skipped early.
        refreshActionButton();
    }

    @Override
    public final void onDataRefreshed() {
    }

    @Override
    public final String getSelectionKey() {
        return selectionStateKey;
    }

    @Override
    public final String getQueryKey() {
        return filterStateKey;
    }

    private void undeleteSessions(final CheckableListAdapter listAdapter, ActionMode mode) {
        AbstractTracksListFragment f = SessionsListFragment.this;
        // Only entries whose value is true are collected, since the array can hold positions that
        // were later unchecked.
        SparseBooleanArray checkedItems = listAdapter.getCheckedItemPositions();
        List<TrackActivity> sessionsToUndel = new ArrayList<TrackActivity>();

        for (int i = 0; i < checkedItems.size(); i++) {
            boolean checked = checkedItems.valueAt(i);
            if (checked) {
                int index = checkedItems.keyAt(i);
                TrackActivity trackEntity = (TrackActivity) listAdapter.getItem(index);
                sessionsToUndel.add(trackEntity);
            }
        }
        ((CheckableListAdapter) f.getListAdapter()).clearChoices();
        mode.finish();

        // The restore is called on this thread, then a forced reload with the current query shows
        // the result.
        f.sessionService.service.restoreSessions(sessionsToUndel);
        loadSessions(f.query, true);
    }

    @Override
    public final void onDataCleared() {
        if (actionMode != null) {
            actionMode.finish();
            // Also cleared here, not only in onDestroyActionMode, so state is consistent even if
            // finish does not call back at once.
            actionMode = null;
        }
    }

    @Override
    public final void onTrackPeriodUpdated(TrackSegment trackPeriod) {
        // The refresh is posted to the main looper so its AsyncTask starts on the UI thread
        // whatever thread delivers the update.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                refreshActionButton();
            }
        });
    }
}
