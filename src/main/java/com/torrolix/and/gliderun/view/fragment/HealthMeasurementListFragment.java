/*
 * Shows the health readings (glucose, temperature, systolic and diastolic pressure) recorded
 * between two dates given as fragment arguments, with swipe-to-refresh, multi-select removal and
 * opening a reading in HealthMeasurementActivity. onResume creates a SessionService binder, and
 * loading starts only once that service is bound. loadMeasurements then runs an AsyncTask on a
 * serial executor that fetches the track points for the period and installs a new
 * SelectableArrayAdapter. The list's modal multi-choice mode drives a contextual action bar,
 * tracked through actionMode, and the floating add button is hidden while that bar is open. The
 * last query and the checked rows are saved in the instance state, and the checked rows are
 * re-applied after the next load.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.Html;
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
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.HealthMeasurementActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.GlucoseUnit;
import com.torrolix.and.gliderun.util.PressureUnit;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.util.TemperatureUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.fragment.util.SwipeRefreshListFragment;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fragment is its own refresh, search, click and item-click listener, so the callbacks below
 * are wired to itself rather than to separate objects.
 */
@SuppressWarnings("unchecked")
public class HealthMeasurementListFragment extends SwipeRefreshListFragment implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener, ListFragmentCallbacks {
    final static String TAG = HealthMeasurementListFragment.class.getSimpleName();
    /**
     * Bundle keys built from the class name: written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String FILTER_STATE_KEY = TAG + "filter";
    private static final String SELECTION_STATE_KEY = TAG + "selection";
    /**
     * Non-null exactly while the contextual action bar is open. It is set in onCreateActionMode
     * and cleared in onDestroyActionMode or onDataCleared, and isActionModeActive reads it to
     * suppress normal item clicks.
     */
    protected ActionMode actionMode;
    /**
     * Last query handed to loadMeasurements. It lets a repeated non-reload call return early and
     * is saved across recreation.
     */
    String currentQuery;
    private FloatingActionButton addButton;
    /**
     * Created anew in each onResume and unbound in onPause. loadMeasurements does nothing while
     * its service is still null.
     */
    private ServiceBinder<SessionService> sessionBinder;
    /**
     * Holds only the most recently started load, which is the one onPause cancels.
     */
    private AsyncTask<String, Void, List<TrackPoint>> loadTask;
    /**
     * Selection restored from saved state. It is applied once, after the next load that returns a
     * list, and then set to null.
     */
    private SparseBooleanArray checkedPositions;
    /**
     * Start and end of the period, read from arguments. They bound the data query and also form
     * the action bar subtitle.
     */
    private Date periodStart;
    private Date periodEnd;

    @Override
    public final void onDataCleared() {
        // Finishing the mode runs onDestroyActionMode, which clears the adapter's choices and
        // shows the add button again.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public final void onDataRefreshed() {
    }

    /**
     * Builds a fresh adapter over the given list on each load rather than updating the old one.
     * bindView fills the date and the four metric values of one row.
     */
    public final synchronized SelectableArrayAdapter<TrackPoint> createAdapter(List<TrackPoint> measurements) {
        return new SelectableArrayAdapter<TrackPoint>(getActivity(), R.layout.list_item_health_measurement, measurements) {
            @Override
            public final void bindView(View view, TrackPoint object, int position) {
                TrackPoint trackPoint = object;
                ViewUtils.setValue((TextView) view.findViewById(R.id.list_item_health_measurement_date), TimeFormat
                        .formatDateMedium(trackPoint.date));

                TextView glucoseView = (TextView) view.findViewById(R.id.list_item_health_measurement_glucose);
                TextView temperatureView = (TextView) view.findViewById(R.id.list_item_health_measurement_temperature);
                TextView bloodPressureSystolicView = (TextView) view.findViewById(R.id.list_item_health_measurement_blood_pressure_systolic);
                TextView bloodPressureDiastolicView = (TextView) view.findViewById(R.id.list_item_health_measurement_blood_pressure_diastolic);

                // Each value view gets the icon for its metric before its text is set.
                ViewUtils.setDrawable(glucoseView, Metric.GLUCOSE, true, true);
                ViewUtils.setDrawable(temperatureView, Metric.TEMPERATURE, true, true);
                ViewUtils.setDrawable(bloodPressureSystolicView, Metric.BLOOD_PRESSURE_SYSTOLIC, true, true);
                ViewUtils.setDrawable(bloodPressureDiastolicView, Metric.BLOOD_PRESSURE_DIASTOLIC, true, true);

                // The unit formatters' output is parsed with Html.fromHtml, so any markup it
                // contains is rendered rather than shown literally.
                glucoseView.setText(Html.fromHtml(GlucoseUnit.formatWithUnit(trackPoint.glucose, Double.MIN_VALUE)));
                temperatureView.setText(Html.fromHtml(TemperatureUnit
                        .formatWithSymbol(trackPoint.temperature, Double.MIN_VALUE)));
                bloodPressureSystolicView.setText(Html.fromHtml(PressureUnit
                        .formatWithSymbol(trackPoint.bloodPressureSystolic, Double.MIN_VALUE)));
                bloodPressureDiastolicView.setText(Html.fromHtml(PressureUnit
                        .formatWithSymbol(trackPoint.bloodPressureDiastolic, Double.MIN_VALUE)));
            }
        };
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // addButton was assigned in onCreateView, which runs before this method, so it can be
        // attached to the list here.
        super.onActivityCreated(savedInstanceState);
        addButton.attachToListView(getListView());
        // In modal multiple-choice mode, checking a row starts the action mode and routes every
        // check change to multiChoiceListener.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press only checks the row and consumes the event. The list view then
                // opens the action mode on that first check.
                getListView().setItemChecked(position, true);
                return true;
            }
        });
        final AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
            // Kept so the detail action can be enabled only when exactly one row is checked.
            private MenuItem detailItem;

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_personal_profile_measurements_contextual, menu);
                actionMode = mode;
                detailItem = menu.findItem(R.id.action_personal_profile_measurement_detail);
                ViewUtils.setFabVisible(addButton, false);
                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {
                // The adapter keeps its own check state apart from the list view's, so it is
                // cleared here as well.
                CheckableListAdapter adapter = ((CheckableListAdapter) getListView().getAdapter());
                if (adapter != null) {
                    adapter.clearChoices();
                }
                ViewUtils.setFabVisible(addButton, true);
                actionMode = null;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                boolean handled = false;
                // Used by the select-all and detail branches; the remove branch reads the adapter
                // through the fragment instead.
                CheckableListAdapter adapter = ((CheckableListAdapter) getListView().getAdapter());
                switch (item.getItemId()) {
                    case R.id.action_personal_profile_measurements_remove:
                        final HealthMeasurementListFragment fragment = HealthMeasurementListFragment.this;
                        final CheckableListAdapter listAdapter = (CheckableListAdapter) fragment.getListAdapter();
                        // Captured before the dialog opens; the confirm handler reads it later
                        // through the closure.
                        final SparseBooleanArray array = listAdapter.getCheckedItemPositions();
                        // Picks the plural title and message when the array holds more than one
                        // entry. For example, two checked rows give the multi-remove texts and one
                        // gives the single ones.
                        boolean multiSelect = array.size() > 1;
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setTitle(multiSelect ? R.string.general_remove_multi_confirm_title : R.string.general_remove_confirm_title);
                        builder.setMessage(multiSelect ? R.string.general_remove_multi_confirm_message
                                : R.string.general_remove_confirm_message);
                        builder.setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only entries whose value is true are collected. The items are
                                // gathered before the choices are cleared and the mode is
                                // finished, and only then is each one's sensor data cleared.
                                List<TrackPoint> deleteItems = new ArrayList<TrackPoint>();
                                for (int i = 0; i < array.size(); i++) {
                                    if (array.valueAt(i)) {
                                        int position = array.keyAt(i);
                                        deleteItems.add((TrackPoint) listAdapter.getItem(position));
                                    }
                                }
                                ((CheckableListAdapter) fragment.getListAdapter()).clearChoices();
                                mode.finish();
                                for (TrackPoint trackPoint : deleteItems) {
                                    DataAccess.getInstance().clearTrackPointSensors(trackPoint);
                                }
                                // forReload is true, so the list is refetched even though the
                                // query has not changed.
                                fragment.loadMeasurements(fragment.currentQuery, true);
                            }
                        });
                        // A null listener just dismisses the dialog, leaving the selection and the
                        // mode as they were.
                        builder.setNegativeButton(R.string.general_cancel, null);
                        builder.setCancelable(true).show();
                        break;
                    case R.id.action_select_all:
                        // Rows are checked through the list view, so onItemCheckedStateChanged
                        // fires for each one and keeps the count and title current.
                        for (int index = 0; index < adapter.getCount(); index++) {
                            if (!adapter.isItemChecked(index)) {
                                getListView().setItemChecked(index, true);
                            }
                        }
                        break;
                    case R.id.action_personal_profile_measurement_detail:
                        int selectedItemPosition = adapter.getSelectedCount();
                        TrackPoint measurement = (TrackPoint) getListView().getAdapter().getItem(selectedItemPosition);
                        openMeasurement(measurement);
                        mode.finish();
                        break;
                    default:
                        // Menu items not handled here go to the hosting activity, and its answer
                        // is returned.
                        handled = getActivity().onMenuItemSelected(0, item);
                        break;
                }
                return handled;
            }

            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                CheckableListAdapter adapter = ((CheckableListAdapter) getListView().getAdapter());
                // Mirrors the change into the adapter, then reads its count. When the count drops
                // to zero the mode closes; otherwise the count becomes the title, so three checked
                // rows show "3" with the detail action disabled.
                adapter.setItemChecked(position);
                int size = adapter.getCheckedItemCount();
                if (size == 0) {
                    mode.finish();
                    return;
                }
                ViewUtils.setMenuItemEnabled(detailItem, size == 1);
                mode.setTitle(String.valueOf(size));
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false;
            }
        };
        getListView().setMultiChoiceModeListener(multiChoiceListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // The add button opens the measurement screen with no date, so no existing reading is
        // passed.
        if (v.getId() == R.id.floating_action_button) {
            openMeasurement(null);
        }

        if (sessionBinder == null) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        periodStart = ArgumentReader.getDateArgument("com.torrolix.and.gliderun.period_start", this);
        periodEnd = ArgumentReader.getDateArgument("com.torrolix.and.gliderun.period_end", this);

        // The button layout is added into the parent's content view, which is why it is looked up
        // in the returned view afterwards.
        inflater.inflate(R.layout.widget_floating_action_button, (ViewGroup) contentView);

        addButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        addButton.setDrawable(getResources().getDrawable(R.drawable.ic_action_new_inverse));
        addButton.setOnClickListener(this);

        // Restored values take effect later: the query is used by the first load, and the
        // selection is re-applied when that load finishes.
        if (savedInstanceState != null) {
            currentQuery = savedInstanceState.getString(FILTER_STATE_KEY);
            checkedPositions = (SparseBooleanArray) savedInstanceState.getParcelable(SELECTION_STATE_KEY);
        }
        return view;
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // While the action bar is open, taps only toggle selection and do not open the reading.
        if (!isActionModeActive()) {
            CheckableListAdapter adapter = ((CheckableListAdapter) getListView().getAdapter());
            TrackPoint measurement = (TrackPoint) adapter.getItem(position);
            openMeasurement(measurement);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null) {
            // cancel(true) may interrupt the background fetch; onPostExecute is not called for a
            // cancelled task.
            loadTask.cancel(true);
        }
        // Paired with the binder created in onResume, so each resume binds once and each pause
        // unbinds once.
        sessionBinder.unbind(getActivity());
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // The spinner is shown only for a new query. For example, submitting "abc" twice shows it
        // the first time, and on the second submit loadMeasurements returns early. Returning false
        // leaves the SearchView's own handling in place.
        if (query == null || !query.equals(currentQuery)) {
            setRefreshing(true);
        }
        loadMeasurements(query, false);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setOnRefreshListener(this);
        // Shows the refresh indicator before any data exists; it is turned off in onPostExecute.
        setRefreshingLater(true);

        sessionBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceConnected(SessionService service) {
                super.onServiceConnected(service);
            }

            @Override
            public void onServiceBound(SessionService service) {
                // The first load of each resume starts here, once the service is bound, and is
                // forced so the saved query does not short-circuit it.
                HealthMeasurementListFragment.this.loadMeasurements(currentQuery, true);
            }
        };
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FILTER_STATE_KEY, currentQuery);
        if (getListAdapter() != null) {
            CheckableListAdapter adapter = (CheckableListAdapter) getListAdapter();
            // The selection is saved only when at least one row is checked, so an empty selection
            // leaves no key in the bundle.
            if (adapter != null && adapter.getCheckedItemCount() > 0) {
                outState.putParcelable(SELECTION_STATE_KEY, new SparseBooleanArrayParcelable(adapter.getCheckedItemPositions()));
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

    private void openMeasurement(TrackPoint trackPoint) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), HealthMeasurementActivity.class);
        // The reading's date is the only extra passed, and it identifies which reading the
        // activity opens.
        if (trackPoint != null) {
            intent.putExtra("com.torrolix.and.gliderun.health_measurement_date", trackPoint.date);
        }
        startActivity(intent);
    }

    protected final void loadMeasurements(String query, boolean forReload) {
        // Three guards come before any work: the fragment must be added, the service must be
        // bound, and a non-reload call returns early when its non-null query equals currentQuery.
        // A null query is never skipped.
        if (!isAdded()) {
            return;
        }
        SessionService sessionService = sessionBinder.service;
        if (sessionService == null) {
            return;
        }

        if (!forReload) {
            if (query != null && query.equals(currentQuery)) {
                return;
            }
        }
        currentQuery = query;

        // The host activity must implement NavigationHost or this cast throws.
        NavigationHost navigationHost = (NavigationHost) HealthMeasurementListFragment.this.getActivity();
        navigationHost.setActionBarSubtitle(TimeFormat.formatDateRange(periodStart, periodEnd));

        loadTask = new AsyncTask<String, Void, List<TrackPoint>>() {
            @Override
            protected List<TrackPoint> doInBackground(String... params) {
                // The query parameter is not used; the whole period between periodStart and
                // periodEnd is fetched.
                return DataAccess.getInstance().getTrackPointsBetween(periodStart, periodEnd);
            }

            @Override
            protected void onPostExecute(List<TrackPoint> measurementList) {
                try {
                    // A null result keeps the previous adapter but still stops the spinner below.
                    if (measurementList != null) {
                        SelectableArrayAdapter<TrackPoint> generalAdapter = createAdapter(measurementList);
                        setListAdapter(generalAdapter);
                        // The saved positions are applied to the new adapter, and the field is
                        // then set to null so later reloads do not check the rows again.
                        if (getListView() != null && checkedPositions != null && checkedPositions.size() > 0) {
                            int size = checkedPositions.size();
                            for (int index = 0; index < size; index++) {
                                int position = checkedPositions.keyAt(index);
                                boolean checked = checkedPositions.valueAt(index);
                                getListView().setItemChecked(position, checked);
                            }
                            checkedPositions = null;
                        }
                    }
                    setRefreshing(false);
                } catch (NullPointerException npe) {
                    // the view may already be gone when the task finishes
                }
            }
        }.executeOnExecutor(AppUtils.serialExecutor, query);
    }

    @Override
    public void onRefresh() {
        // A swipe always forces a reload with the current query.
        loadMeasurements(currentQuery, true);
    }
}
