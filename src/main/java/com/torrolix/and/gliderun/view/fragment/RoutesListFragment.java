/*
 * Lists track activities that match a search query and reloads them on a background task when the
 * query changes or a refresh is forced. A tap opens RouteDetailActivity for the route. From
 * HONEYCOMB on, a long press starts a multi-select action mode with select all, export, discard,
 * edit and a single-session action. When the host layout has a session_summary view, the last
 * selected route's summary is shown there in a SessionSummaryFragment. The query and checked rows
 * are saved under filterKey and selectionKey, and after the next load the saved selection is
 * checked again.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.RouteDetailActivity;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.List;

public class RoutesListFragment extends AbstractTracksListFragment implements View.OnClickListener, ListFragmentCallbacks {

    private static final String logTag = RoutesListFragment.class.getSimpleName();

    /**
     * The key joins the class's simple name and a suffix, giving "RoutesListFragmentfilter".
     */
    public static final String filterKey = logTag + "filter";

    public static final String selectionKey = logTag + "selection";

    private View summaryContainer;

    /**
     * Non-null only while the multi-select action mode is open.
     */
    private ActionMode actionMode;

    private AsyncTask<Void, Void, List<TrackActivity>> loadTask;

    @Override
    public final String getQueryKey() {
        return filterKey;
    }

    @Override
    public final String getSelectionKey() {
        return selectionKey;
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * True only when the host activity's layout contains a session_summary view.
     */
    private boolean isSummaryShown() {
        return summaryContainer != null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up in the activity's view hierarchy, which this callback can reach.
        summaryContainer = getActivity().findViewById(R.id.session_summary);

        // Modal multi-choice needs HONEYCOMB; older versions use single choice, get no action
        // mode, and taps always open the detail screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Checking a row in modal multi-choice mode starts the action mode; returning
                    // true consumes the long press.
                    getListView().setItemChecked(i, true);
                    return true;
                }
            });

            getListView()
                    .setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                        MenuItem editItem;

                        MenuItem googleEarthItem;

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();

                            switch (item.getItemId()) {

                                case R.id.action_select_all: {
                                    // Only unchecked rows are passed to setItemChecked; rows
                                    // already checked are left alone.
                                    for (int i = 0; i < listAdapter.getCount(); i++) {
                                        if (!listAdapter.isItemChecked(i)) {
                                            getListView().setItemChecked(i, true);
                                        }
                                    }
                                    return false;
                                }
                                case R.id.action_sessions_export: {
                                    exportSessions(mode, listAdapter);

                                    return false;
                                }
                                case R.id.action_sessions_discard: {
                                    confirmDelete(mode, listAdapter);

                                    return false;
                                }
                                case R.id.action_session_edit: {
                                    // The value of getSelectedCount is used as the adapter
                                    // position of the route to open.
                                    int checkedItemPosition = listAdapter.getSelectedCount();

                                    TrackActivity route = (TrackActivity) getListAdapter()
                                            .getItem(checkedItemPosition);

                                    openRouteDetail(route);

                                    // Finishing the mode runs onDestroyActionMode, which clears
                                    // the adapter's choices.
                                    mode.finish();
                                    return false;
                                }
                                case R.id.action_session_google_earth: {
                                    actionSingleSession(mode, listAdapter);
                                    return false;
                                }
                                default: {
                                    // Any other item is handed to the activity's options menu
                                    // handling.
                                    return getActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                                }
                            }
                        }

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.getMenuInflater().inflate(R.menu.menu_sessions_contextual, menu);
                            // Stored so list taps are ignored while selecting and onDataCleared
                            // can close the mode.
                            actionMode = mode;
                            // Kept so onItemCheckedStateChanged can enable or disable them by
                            // selection count.
                            editItem = menu.findItem(R.id.action_session_edit);
                            googleEarthItem = menu.findItem(R.id.action_session_google_earth);

                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();

                            if (listAdapter != null) {
                                // The adapter keeps its own record of checked rows, which is reset
                                // together with the list's.
                                listAdapter.clearChoices();
                            }
                            actionMode = null;

                            if (isSummaryShown()) {
                                summaryContainer.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                boolean checked) {
                            CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();

                            // Keeps the adapter's checked record in step with the list so the
                            // count below reflects this change.
                            listAdapter.setItemChecked(position);

                            int selectedCount = listAdapter.getCheckedItemCount();

                            if (selectedCount == 0) {
                                // Nothing left selected: close the action mode
                                mode.finish();
                            } else {
                                // Checking a row shows its summary; unchecking shows the item at
                                // position getSelectedCount instead.
                                if (checked) {
                                    TrackActivity item = (TrackActivity) getListAdapter().getItem(position);
                                    showSummary(item.id);
                                } else {
                                    TrackActivity item = (TrackActivity) getListAdapter()
                                            .getItem(listAdapter.getSelectedCount());
                                    showSummary(item.id);
                                }

                                // With 2 rows selected both items are disabled and the title reads
                                // "2"; with 1 row selected they are enabled.
                                ViewUtils.setMenuItemEnabled(googleEarthItem, selectedCount == 1);
                                ViewUtils.setMenuItemEnabled(editItem, selectedCount == 1);
                                // Update selected count
                                mode.setTitle(String.valueOf(selectedCount));
                            }
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // False tells the framework the menu was not changed.
                            return false;
                        }
                    });
        } else {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Present only if some menu inflated earlier contains action_search.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setQueryHint(getResources().getString(R.string.general_search));
            // A restored query reopens the search view with that text, without submitting it, and
            // without leaving the field focused.
            if (!TextUtils.isEmpty(query)) {
                MenuItemCompat.expandActionView(searchItem);
                searchView.setQuery(query, false);
                searchView.clearFocus();
            }

            // Query text events go to this fragment's inherited listener.
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // The restored selection is applied after the next load finishes, in onPostExecute.
            query = savedInstanceState.getString(filterKey);
            checkedItems = savedInstanceState.getParcelable(selectionKey);
        }

        return ret;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // While selecting, a tap only toggles the row's check state.
        if (!isActionModeActive()) {
            TrackActivity item = (TrackActivity) getListAdapter().getItem(position);
            openRouteDetail(item);
        }

    }

    private void openRouteDetail(TrackActivity trackActivity) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RouteDetailActivity.class);
        // The route is passed to the detail activity by its id, not as an object.
        intent.putExtra("com.torrolix.and.gliderun.id", trackActivity.id);
        startActivity(intent);
    }

    public final void showSummary(int id) {
        // Without a summary container this does nothing.
        if (!isSummaryShown()) {
            return;
        }

        SessionSummaryFragment currentFragment = (SessionSummaryFragment) getFragmentManager()
                .findFragmentById(R.id.session_summary);

        // Keeps the current summary when it already shows this session, avoiding a needless
        // replace and fade.
        if (currentFragment != null && currentFragment.sessionId == id) {
            return;
        }

        // Create fragment and give it an argument specifying the session to load
        summaryContainer.setVisibility(View.VISIBLE);

        SessionSummaryFragment sessionSummaryFragment = new SessionSummaryFragment();

        Bundle args = new Bundle();
        args.putInt("com.torrolix.and.gliderun.id", id);

        sessionSummaryFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.session_summary, sessionSummaryFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Commit the transaction
        transaction.commit();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void loadSessions(final String queryInput, boolean refresh) {

        // The binder is inherited; without an attached fragment or a bound service nothing loads
        // and query stays unchanged.
        if (!isAdded()) {
            return;
        }

        SessionService service = sessionService.service;

        if (service == null) {
            return;
        }

        // Skip reloading when the query is unchanged, unless a refresh is forced
        if (!refresh && ((queryInput != null && queryInput.equals(query)) || (StringUtils.isNullOrEmpty(queryInput)
                && StringUtils.isNullOrEmpty(query)))) {
            // Query "abc" with input "abc" returns here, and so do query "" with input null; input
            // "abd" or refresh true goes on to load.
            return;
        }

        setRefreshing(true);

        // Set before the search finishes, so a repeated call with the same input while loading is
        // skipped.
        query = queryInput;

        loadTask = new AsyncTask<Void, Void, List<TrackActivity>>() {
            @Override
            protected List<TrackActivity> doInBackground(Void... params) {
                DataAccess sr = DataAccess.getInstance();
                // Runs off the main thread; onPostExecute below runs on the main thread.
                return sr.searchActivities(queryInput);
            }

            @Override
            protected void onPostExecute(List<TrackActivity> result) {
                // The stored active route id, or -1 when none is stored, is passed to the adapter.
                int activeId = AppSettings.readInt("track_route_active", -1);

                // The view can be gone by the time the search returns; the list is then left as it
                // is.
                if (getView() != null) {
                    // Saving and restoring the list state keeps the scroll position when the
                    // adapter is replaced.
                    Parcelable state = getListView().onSaveInstanceState();
                    setListAdapter(createAdapter(result, activeId, true));
                    getListView().onRestoreInstanceState(state);
                }

                // Restore the saved selection
                if (getView() != null && checkedItems != null && checkedItems.size() > 0) {

                    int size = checkedItems.size();
                    for (int i = 0; i < size; i++) {
                        int key = checkedItems.keyAt(i);
                        boolean selected = checkedItems.valueAt(i);

                        // In modal mode, checking rows restarts the action mode.
                        getListView().setItemChecked(key, selected);
                    }

                    CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();

                    TrackActivity item = (TrackActivity) getListAdapter().getItem(listAdapter.getSelectedCount());
                    showSummary(item.id);
                    // Cleared so the saved selection is applied only once, not on later reloads.
                    checkedItems = null;
                }
                // Turned off even when the view was gone and nothing was shown.
                setRefreshing(false);

            }
        }.executeOnExecutor(AppUtils.serialExecutorF, new Void[0]);
    }

    @Override
    public final void onDataRefreshed() {
    }

    @Override
    public final void onDataCleared() {
        // Finishing the mode clears the choices and hides the summary through onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

}
