/*
 * Lists routes near the device's tracked location and lets the user open one route or select
 * several to import. The route service is bound in onResume and unbound in onPause; on binding,
 * the fragment registers as its listener and forces a search, and onRoutesChanged later installs a
 * new adapter with the results. Each search binds the sensor service briefly to read the current
 * location, then either replays the routes already loaded or clears the shared route list and
 * starts two network fetches. The query text doubles as the search distance, and the query and
 * checked rows survive recreation through the saved state bundle.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.RouteSearchDetailActivity;
import com.torrolix.and.gliderun.domain.entity.Track;
import com.torrolix.and.gliderun.domain.entity.TrackRoute;
import com.torrolix.and.gliderun.domain.service.RouteService;
import com.torrolix.and.gliderun.domain.service.CloseRunsResponseHandler;
import com.torrolix.and.gliderun.domain.service.RouteSearchResponseHandler;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class RoutesSearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener, RouteService.RouteListener, ListFragmentCallbacks {

    private static final String TAG = "RoutesSearchFragment";
    /**
     * Keys are prefixed with the tag, giving for example "RoutesSearchFragmentfilter".
     */
    private static final String FILTER_KEY = TAG + "filter";
    private static final String SELECTION_KEY = TAG + "selection";

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Package-visible because the adapter reads the bound service from it. It is created anew in
     * each onResume, so it is null before the first resume.
     */
    ServiceBinder<RouteService> routeService;
    private ListView listView;
    /**
     * Non-null while the contextual selection mode is open; item clicks are ignored then.
     */
    private ActionMode actionMode;
    /**
     * Text of the last search. It is also parsed as the search distance, and it is saved and
     * restored with the instance state.
     */
    private String query;
    /**
     * Checked positions restored from saved state, held until the next result list arrives;
     * onRoutesChanged applies them once and then drops them.
     */
    private SparseBooleanArray checkedItems;

    /**
     * Each result list gets a fresh adapter bound to this fragment and the current activity.
     */
    private synchronized SelectableArrayAdapter<TrackRoute> createAdapter(List<TrackRoute> list) {
        return new RoutesSearchAdapter(this, getActivity(), list);
    }

    private boolean hasActionMode() {
        return actionMode != null;
    }

    public RoutesSearchFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In modal multiple-choice mode, checking a row opens the contextual action mode handled
        // by the listener below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press checks the row, which starts the selection mode; returning true
                // consumes the press.
                listView.setItemChecked(position, true);
                return true;
            }
        });

        AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {
            private MenuItem detailItem;

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                final CheckableListAdapter adapter = (CheckableListAdapter) RoutesSearchFragment.this.listView.getAdapter();
                switch (item.getItemId()) {
                    case R.id.action_select_all:
                        // Rows the adapter already reports as checked are skipped. The rest are
                        // checked through the list, so the mode listener also records each of them
                        // in the adapter.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (!adapter.isItemChecked(i)) {
                                listView.setItemChecked(i, true);
                            }
                        }
                        break;
                    case R.id.action_track_route_import:
                        List<TrackRoute> imported = new ArrayList<>();
                        SparseBooleanArray checked = adapter.getCheckedItemPositions();
                        // Only entries whose value is true are imported; for entries {2: true, 5:
                        // false} only row 2 is taken.
                        for (int i = 0; i < checked.size(); i++) {
                            int key = checked.keyAt(i);
                            if(checked.valueAt(i)){
                                Object o = adapter.getItem(key);
                                imported.add((TrackRoute) o);
                            }
                        }
                        ((CheckableListAdapter) listView.getAdapter()).clearChoices();
                        // Selection is cleared and the mode closed before importing. Afterwards a
                        // forced search with the unchanged query reloads the list.
                        mode.finish();
                        routeService.service.importRoutes(imported);
                        search(query, true);

                        break;
                    case R.id.action_track_route_detail:
                        int checkedItemCount = adapter.getSelectedCount();
                        Track trackSummary = (Track) ((CheckableListAdapter) listView.getAdapter()).getItem(checkedItemCount);
                        RoutesSearchFragment.this.openRouteDetail(trackSummary);

                        mode.finish();

                        break;
                    // Items not handled here go to the activity's menu handling and its result is
                    // returned; handled items return false.
                    default:
                        Activity activity = RoutesSearchFragment.this.getActivity();
                        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_route_search_list_contextual, menu);
                // Storing the mode lets onItemClick ignore taps and lets onDataCleared close the
                // mode.
                actionMode = mode;

                detailItem = menu.findItem(R.id.action_track_route_detail);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                CheckableListAdapter adapter = (CheckableListAdapter) RoutesSearchFragment.this.listView.getAdapter();
                if (adapter != null) {
                    adapter.clearChoices();
                }
                // Clearing the field tells onItemClick and onDataCleared that selection mode is
                // over.
                actionMode = null;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                CheckableListAdapter adapter = (CheckableListAdapter) RoutesSearchFragment.this.listView.getAdapter();
                // The adapter keeps its own checked state, which the import and select-all actions
                // read.
                adapter.setItemChecked(position);
                final int checkedCount = adapter.getCheckedItemCount();

                // Unchecking the last row closes the mode.
                if (checkedCount == 0) {
                    mode.finish();
                    return;
                }

                // Detail is enabled only when exactly one row is checked; with three rows checked
                // it is disabled and the title reads "3".
                ViewUtils.setMenuItemEnabled(detailItem, checkedCount == 1);
                mode.setTitle(String.valueOf(checkedCount));
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed.
                return false;
            }
        };
        listView.setMultiChoiceModeListener(choiceListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        if (routeService == null) {
            return;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.track_route_search_hint_action));
            // A query restored from saved state reopens the search field with that text, without
            // submitting it, and takes focus off the field.
            if (!TextUtils.isEmpty(query)) {
                MenuItemCompat.expandActionView(item);
                searchView.setQuery(query, false);
                searchView.clearFocus();
            }
            // Registered after the restored text is set, so filling in the field does not reach
            // onQueryTextChange.
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public void onDataCleared() {
        // Closes any open selection mode, because its checked rows refer to data that has been
        // cleared.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onDataRefreshed() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_route_search_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);

        listView = (ListView) rootView.findViewById(R.id.track_route_search_list);

        // Only the values are read here; the restored selection is applied when the next result
        // list arrives.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(FILTER_KEY);
            checkedItems = (SparseBooleanArray) savedInstanceState.getParcelable(SELECTION_KEY);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!hasActionMode()) {
            Object object = ((CheckableListAdapter) listView.getAdapter()).getItem(position);
            Track track = (Track) object;
            openRouteDetail(track);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh repeats the current query with force, so it searches even when the text
        // is unchanged.
        search(query, true);
    }

    @Override
    public void onRoutesChanged(List<TrackRoute> data) {
        // Installing a new adapter drops the previous list's checked state, so any pending
        // restored selection is applied after this.
        listView.setAdapter(createAdapter(data));

        if (listView != null && checkedItems != null && checkedItems.size() > 0) {
            int max = checkedItems.size();
            for (int i = 0; i < max; i++) {
                int key = checkedItems.keyAt(i);
                boolean valueAt = checkedItems.valueAt(i);
                listView.setItemChecked(key, valueAt);
            }
            // Cleared so later result lists do not reapply the old selection.
            checkedItems = null;
        }
        // Any result list ends the refresh indicator, including one started by submit or resume.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        swipeRefresh.setRefreshing(false);
        // Unbinding removes this fragment from the route service's listeners through
        // onServiceUnbound.
        routeService.unbind(getActivity());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // While typing, only clearing the text triggers a search. Going from query "5" to ""
        // searches with no filter; if the query was already empty, search skips it.
        if (StringUtils.isNullOrEmpty(newText)) {
            search(newText, false);
        }
        // Returning false lets the search view apply its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        swipeRefresh.setRefreshing(true);
        // Not forced, so submitting the same text as the last query does no new search.
        search(text, false);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        swipeRefresh.setOnRefreshListener(this);
        // Posted to the main looper rather than set directly, so it runs after onResume returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });


        // A new binder is made on each resume. Binding registers this fragment as a route listener
        // and forces a search with the saved query, so returning to the screen reloads the list.
        routeService = new ServiceBinder<RouteService>(RouteService.class, getActivity()) {
            @Override
            public void onServiceUnbound(RouteService service) {
                super.onServiceUnbound(service);
                // Unbinding only removes this listener; registering and the forced first search
                // happen in onServiceBound.
                service.removeListener(RoutesSearchFragment.this);
            }

            @Override
            public void onServiceBound(RouteService service) {
                service.addListener(RoutesSearchFragment.this);

                search(query, true);
            }
        };
        // Row taps open the route detail unless selection mode is open.
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The query is saved even when null.
        outState.putString(FILTER_KEY, query);

        if (listView != null) {
            CheckableListAdapter adapter = (CheckableListAdapter) listView.getAdapter();

            // The selection is saved only when at least one row is checked, wrapped in a
            // Parcelable for the bundle.
            if (adapter != null && adapter.getCheckedItemCount() > 0) {
                SparseBooleanArray checkedItemPositions = adapter.getCheckedItemPositions();
                outState.putParcelable(SELECTION_KEY, new SparseBooleanArrayParcelable(checkedItemPositions));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The detail activity receives only the route's data provider URL as an extra.
     */
    private void openRouteDetail(Track track) {
        final Intent intent = new Intent();

        intent.setClass(getActivity(), RouteSearchDetailActivity.class);
        intent.putExtra("com.torrolix.and.gliderun.track_route_origin_url", track.getDataProviderUrl());
        startActivity(intent);

    }

    protected final void search(final String location, final boolean force) {
        // Skips when the fragment is not attached or when the route service is not bound.
        if (!isAdded()) {
            return;
        }

        RouteService routeService = this.routeService.service;
        if (routeService == null) {
            return;
        }

        // Searches when forced, or when the text differs from the last query and the two are not
        // both empty. With query "5", "5" is skipped while "10" searches and stores "10"; with
        // query null, an empty text is skipped because both are empty.
        if (force || !(location != null && location.equals(query)) && !(StringUtils.isNullOrEmpty(location) && StringUtils.isNullOrEmpty(query))) {
            query = location;

            // A short-lived sensor service binding reads the tracked location, and it unbinds
            // itself at the end of onServiceBound in every branch.
            new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
                @Override
                public void onServiceBound(SensorService service) {
                    Location location = service.getTrackingLocation();
                    if (location != null) {
                        RouteService routeService = RoutesSearchFragment.this.routeService.service;
                        if (routeService != null) {
                            swipeRefresh.setRefreshing(true);

                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            // numeric filter text, 0 when absent or not a number
                            String filter = RoutesSearchFragment.this.query;
                            double distance;
                            if (filter != null) {
                                try {
                                    // For query "12.5" the distance is 12.5, while "park" falls to
                                    // the catch.
                                    distance = Double.parseDouble(filter);
                                } catch (NumberFormatException e) {
                                    distance = 0.0;
                                }
                            } else {
                                distance = 0.0;
                            }

                            // The flags act as a busy check: when either is set, this search does
                            // nothing. Both are set before a new search starts, and this code
                            // clears them only in the reuse branch below.
                            if (!routeService.searching.get() && !routeService.downloading.get()) {
                                routeService.searching.set(true);
                                routeService.downloading.set(true);

                                // A Location that carries only the coordinates, stored for the
                                // next distance comparison.
                                Location newLocation = new Location("dummy");
                                newLocation.setLatitude(latitude);
                                newLocation.setLongitude(longitude);
                                // distanceTo returns metres; a point within 500 m of the last
                                // searched point, searched with the same distance, reuses the
                                // loaded routes and clears both flags here.
                                if (RouteService.lastLocation != null && RouteService.lastLocation.distanceTo(newLocation) < 500 && distance == RouteService.lastDistance) {
                                    // routes nearby already loaded
                                    routeService.notifyListeners();

                                    routeService.searching.set(false);
                                    routeService.downloading.set(false);
                                } else {
                                    // Records this point and distance as the last search in static
                                    // RouteService fields, which are shared across instances.
                                    RouteService.lastLocation = newLocation;
                                    RouteService.lastDistance = distance;

                                    // The shared static list is cleared while its lock is held, so
                                    // other code that synchronizes on the same list never sees it
                                    // partly cleared.
                                    synchronized (RouteService.routes) {
                                        RouteService.routes.clear();
                                    }

                                    // Two requests start for the same point, each with its own
                                    // response handler. Close runs come through one client, and
                                    // nearby routes within the parsed distance come through the
                                    // downloader.
                                    routeService.routeClient.fetchCloseRuns(latitude, longitude, new CloseRunsResponseHandler(routeService));
                                    routeService.downloader.fetchNearbyRoutes(latitude, longitude, distance, new RouteSearchResponseHandler(routeService));
                                }
                            }
                        }
                    } else {
                        // With no tracked location, a toast reports it, the refresh indicator
                        // stops and no request is made.
                        Toaster.showToast(R.string.route_search_location_not_found);
                        RoutesSearchFragment.this.swipeRefresh.setRefreshing(false);
                    }

                    unbind(RoutesSearchFragment.this.getActivity());
                }
            };
        }
    }

}
