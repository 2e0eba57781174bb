/*
 * Shows the personal profile's body measurements (chest, waist and hip sizes, weight and BMI) in a
 * pull-to-refresh list and opens an editor activity to add or change one. Each load runs as an
 * AsyncTask on AppUtils.serialExecutorF, and its result replaces the list adapter. Loads start
 * from onResume, pull-to-refresh, a submitted search query and each confirmed delete. A long press
 * starts a multi-select contextual mode that can select all, open one item or delete the checked
 * items after a confirmation dialog. The filter query and any checked positions are saved with the
 * instance state, and the selection is reapplied once the next load finishes.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torrolix.and.gliderun.BodyMetricEditActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.gliderun.view.fragment.util.SwipeRefreshListFragment;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class BodyMetricsListFragment extends SwipeRefreshListFragment
        implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener, ListFragmentCallbacks {
    /**
     * Also the prefix of both bundle keys below, which keeps them apart from keys the superclass
     * writes.
     */
    static final String TAG = "BodyMetricsListFragment";
    private static final String FILTER_STATE_KEY = TAG + "filter";
    private static final String SELECTION_STATE_KEY = TAG + "selection";
    /**
     * Non-null exactly while the contextual mode is shown. It is set in onCreateActionMode and
     * cleared in onDestroyActionMode.
     */
    protected ActionMode actionMode;
    String filterQuery;
    /**
     * Selection read back from the saved state; it waits here until the next load has built an
     * adapter to apply it to.
     */
    private SparseBooleanArray checkedPositions;
    private FloatingActionButton fab;
    /**
     * Most recently started load; onPause cancels it.
     */
    private AsyncTask<String, Void, List<PersonalProfileMeasurement>> loadTask;

    /**
     * Ends the contextual mode so no selection survives once the data has been cleared.
     */
    @Override
    public final void onDataCleared() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public final void onDataRefreshed() {
    }

    /**
     * A new adapter is built for every finished load. Each row is filled in bindView with the
     * date, the measured sizes, the weight and the BMI.
     */
    public final synchronized SelectableArrayAdapter<PersonalProfileMeasurement> createAdapter(List<PersonalProfileMeasurement> measurements) {
        return new SelectableArrayAdapter<PersonalProfileMeasurement>(getActivity(), R.layout.list_item_personal_profile_measurement, measurements) {
            @Override
            public final void bindView(View view, PersonalProfileMeasurement measurement, int position) {
                ViewUtils.setValue((TextView) view.findViewById(R.id.list_item_personal_profile_measurement_date), TimeFormat.formatDateTime(measurement.date));
                TextView dataView = (TextView) view.findViewById(R.id.list_item_personal_profile_measurement_data);
                TextView weightView = (TextView) view.findViewById(R.id.list_item_personal_profile_measurement_weight);
                TextView bmiView = (TextView) view.findViewById(R.id.list_item_personal_profile_measurement_bmi);

                ViewUtils.setDrawable(weightView, Metric.WEIGHT, true, true);
                ViewUtils.setDrawable(bmiView, Metric.BMI, true, true);

                // Only sizes that were actually measured are listed
                StringBuilder dataSb = new StringBuilder();
                // A size of zero or less counts as not measured. Example: chest 0, waist 80 and
                // hip 0 give a single waist line.
                if (measurement.chest > 0) {
                    dataSb.append(getString(R.string.metric_chest_size)).append(" ").append(DistanceUnit.formatAuto(measurement.chest)).append("<br/>");
                }
                if (measurement.waist > 0) {
                    dataSb.append(getString(R.string.metric_waist_size)).append(" ").append(DistanceUnit.formatAuto(measurement.waist)).append("<br/>");
                }
                if (measurement.hip > 0) {
                    dataSb.append(getString(R.string.metric_hip_size)).append(" ").append(DistanceUnit.formatAuto(measurement.hip)).append("<br/>");
                }
                // A trailing break is always added, so the row keeps a blank line even when no
                // size was measured; Html.fromHtml turns each <br/> into a line break.
                dataSb.append("<br/>");
                dataView.setText(Html.fromHtml(dataSb.toString()));

                // A weight of zero or less shows the generic unknown text instead of a formatted
                // weight.
                weightView.setText(measurement != null && measurement.weight > 0 ? Html.fromHtml(WeightFormat.formatWeight(measurement.weight, true, true, Double.valueOf(0.0))) : getString(R.string.general_unknown));

                ViewUtils.setValue(bmiView, getString(R.string.metric_bmi) + " " + ViewUtils.formatNumber(measurement.getBmi()));
            }
        };
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fab is created in onCreateView, which the fragment lifecycle runs before this method.
        fab.attachToListView(getListView());

        // In this mode, checking any item starts the contextual action mode handled by
        // multiChoiceListener below.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // A long press checks the item, which starts the contextual action mode
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
                // Returning true consumes the long press, so it only checks the item and does not
                // also count as a click.
                getListView().setItemChecked(position, true);
                return true;
            }
        });

        AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
            private MenuItem detailItem;

            @Override
            public final boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                final CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
                switch (item.getItemId()) {
                    case R.id.action_select_all:
                        // Each setItemChecked call reaches onItemCheckedStateChanged, which
                        // updates the adapter and the title, so items the adapter already reports
                        // as checked are skipped.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (!adapter.isItemChecked(i)) {
                                getListView().setItemChecked(i, true);
                            }
                        }
                        return false;
                    case R.id.action_personal_profile_measurement_detail:
                        int position = adapter.getSelectedCount();
                        openMeasurementEditor((PersonalProfileMeasurement) getListView().getAdapter().getItem(position));
                        mode.finish();
                        return false;
                    case R.id.action_personal_profile_measurements_remove:
                        final CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();
                        // The checked positions are read now, and the dialog's positive button
                        // uses this same array later.
                        final SparseBooleanArray array = listAdapter.getCheckedItemPositions();
                        final boolean multi = array.size() > 1;
                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(multi ? R.string.general_remove_multi_confirm_title : R.string.general_remove_confirm_title).setMessage(multi ? R.string.general_remove_multi_confirm_message : R.string.general_remove_confirm_message)
                                .setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id) {
                                        // Only entries whose value is true are deleted, and each
                                        // key is an adapter position. Example: {2: true, 5: false}
                                        // deletes only the item at position 2.
                                        List measurements = new ArrayList();
                                        for (int i = 0; i < array.size(); i++) {
                                            if (array.valueAt(i)) {
                                                int key = array.keyAt(i);
                                                measurements.add((PersonalProfileMeasurement) listAdapter.getItem(key));
                                            }
                                        }
                                        ((CheckableListAdapter) getListAdapter()).clearChoices();
                                        // The selection is dropped and the mode is closed before
                                        // the delete runs. The reload passes reload=true so the
                                        // list is rebuilt even though the filter has not changed.
                                        mode.finish();

                                        DataAccess.getInstance().deleteMeasurements(measurements);
                                        loadMeasurements(filterQuery, true);
                                    }
                                }).setNegativeButton(R.string.general_cancel, null).setCancelable(true).show();
                        return false;
                }
                // Any item not handled above goes to the activity's options-menu handling.
                return getActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_personal_profile_measurements_contextual, menu);
                // Keeping the mode lets isActionModeActive and onDataCleared see it. The add
                // button is hidden while items are being selected.
                actionMode = mode;
                detailItem = menu.findItem(R.id.action_personal_profile_measurement_detail);
                ViewUtils.setFabVisible(fab, false);
                return true;
            }

            @Override
            public final void onDestroyActionMode(ActionMode mode) {
                // The adapter can be missing here, for example when no load has finished yet. The
                // add button comes back once selection ends.
                CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
                if (adapter != null) {
                    adapter.clearChoices();
                }
                ViewUtils.setFabVisible(fab, true);
                actionMode = null;
            }

            @Override
            public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean selected) {
                CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();

                // Mirrors the list view's check into the adapter, whose checked count then drives
                // the title and the enabled detail action.
                adapter.setItemChecked(position);

                int cic = adapter.getCheckedItemCount();
                // Unchecking the last item closes the mode, which runs onDestroyActionMode.
                if (cic == 0) {
                    mode.finish();
                    return;
                }
                // The detail action only makes sense for a single selected item
                ViewUtils.setMenuItemEnabled(detailItem, cic == 1 ? true : false);
                // The title is the number of checked items; for example, three checked rows show
                // "3".
                mode.setTitle(String.valueOf(cic));
            }

            @Override
            public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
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
    public void onClick(View view) {
        // A null measurement makes openMeasurementEditor send no date extra.
        if (view.getId() == R.id.floating_action_button) {
            openMeasurementEditor(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        // The button layout is inflated into the superclass's contentView and then looked up
        // through the returned view.
        inflater.inflate(R.layout.widget_floating_action_button, (ViewGroup) contentView);
        fab = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        fab.setDrawable(getResources().getDrawable(R.drawable.ic_action_new_inverse));
        fab.setOnClickListener(this);

        if (savedInstanceState != null) {
            // The restored filter is used by the first load in onResume.
            filterQuery = savedInstanceState.getString(FILTER_STATE_KEY);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While items are being selected, a tap only changes the item's check state and does not
        // open the editor.
        if (!isActionModeActive()) {
            PersonalProfileMeasurement measurement = (PersonalProfileMeasurement) ((CheckableListAdapter) getListView().getAdapter()).getItem(position);
            openMeasurementEditor(measurement);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The refresh listener is removed while the fragment is paused and put back in onResume.
        // Any running load is cancelled.
        setOnRefreshListener(null);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        // Typing alone starts nothing; only a submitted query loads.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String newText) {
        setRefreshing(true);
        // reload=false makes loadMeasurements skip the load when the query equals the current
        // filter.
        loadMeasurements(newText, false);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setOnRefreshListener(this);
        setRefreshingLater(true);
        // Each resume reloads with the current filter, so edits made in the editor activity show
        // up on return.
        loadMeasurements(filterQuery, true);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The filter is always saved. The selection is saved only when at least one item is
        // checked.
        outState.putString(FILTER_STATE_KEY, filterQuery);
        if (getListAdapter() != null) {
            CheckableListAdapter adapter = (CheckableListAdapter) getListAdapter();
            if (adapter != null && adapter.getCheckedItemCount() > 0) {
                outState.putParcelable(SELECTION_STATE_KEY, new SparseBooleanArrayParcelable(adapter.getCheckedItemPositions()));
            }
        }
    }

    /**
     * The editor receives the measurement's date as an extra; without that extra it is opened with
     * no measurement.
     */
    private void openMeasurementEditor(PersonalProfileMeasurement measurement) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), BodyMetricEditActivity.class);
        if (measurement != null) {
            intent.putExtra("com.torrolix.and.gliderun.personal_measurement_date", measurement.date);
        }
        startActivity(intent);
    }

    protected final void loadMeasurements(String filter, boolean reload) {
        // Does nothing once the fragment is detached, because the task's callbacks use the
        // activity and the list view.
        if (!isAdded()) {
            return;
        }
        // Example: with reload false, a filter of "abc" and a current filterQuery of "abc",
        // nothing loads. A null filter always loads.
        if ((reload) || (filter == null) || (!filter.equals(filterQuery))) {
            filterQuery = filter;

            loadTask = new AsyncTask<String, Void, List<PersonalProfileMeasurement>>() {
                @Override
                protected final void onPostExecute(List<PersonalProfileMeasurement> measurements) {
                    try {
                        if (measurements != null) {
                            // The new adapter starts with nothing checked, which is why the saved
                            // positions are reapplied right after it.
                            setListAdapter(createAdapter(measurements));

                            // Restore the selection saved with the instance state
                            if ((getListView() != null) && (checkedPositions != null) && (checkedPositions.size() > 0)) {
                                int cps = checkedPositions.size();
                                for (int i = 0; i < cps; i++) {
                                    int position = checkedPositions.keyAt(i);
                                    boolean checked = checkedPositions.valueAt(i);
                                    getListView().setItemChecked(position, checked);
                                }
                                // The saved selection is dropped after use, so it is applied to
                                // only one load.
                                checkedPositions = null;
                            }
                        }

                        // The refresh indicator is turned off even when the load returned null.
                        setRefreshing(false);
                    } catch (NullPointerException e) {
                        // Ignored
                    }
                }

                @Override
                protected final List<PersonalProfileMeasurement> doInBackground(String... input) {
                    // Loads the measurements of the personal profile that
                    // getOrCreatePersonalProfile returns, creating that profile if none exists.
                    return DataAccess.getInstance().getMeasurementsByProfile(DataAccess.getInstance().getOrCreatePersonalProfile());
                }
            };
            // The serial executor runs loads one after another, and the filter is passed as the
            // task's parameter.
            loadTask.executeOnExecutor(AppUtils.serialExecutorF, filter);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads with the current filter.
        loadMeasurements(filterQuery, true);
    }
}
