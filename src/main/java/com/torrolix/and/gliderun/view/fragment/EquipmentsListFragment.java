/*
 * Lists equipment records in a swipe-to-refresh list, with a name filter, an add button and a
 * multi-select contextual action mode. loadEquipments queries all records on the shared serial
 * executor and filters them by case-insensitive name substring. It then replaces the list adapter,
 * and createAdapter marks the record whose id matches the "equipment_active" setting. A bookmark
 * button on each row toggles that setting and forces a reload. The filter text and the checked
 * positions survive instance-state saves and are reapplied after the next load. Tapping a row or
 * the add button starts the detail activity, with or without an equipment id extra.
 */
package com.torrolix.and.gliderun.view.fragment;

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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.EquipmentDetailActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.view.fragment.util.SwipeRefreshListFragment;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class EquipmentsListFragment
        extends SwipeRefreshListFragment
        implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener, ListFragmentCallbacks
{
    static final  String TAG        = EquipmentsListFragment.class.getSimpleName();
    /**
     * Both bundle keys are prefixed with the class name.
     */
    private static final String FILTER_KEY    = TAG + "filter";
    private static final String SELECTION_KEY = TAG + "selection";
    /**
     * Non-null only while the contextual mode is open. Row taps are ignored then, and
     * onDataCleared uses it to close the mode.
     */
    protected ActionMode actionMode;
    /**
     * Query of the last load that was started, with null meaning no filter. It is compared in
     * loadEquipments and onQueryTextSubmit to skip repeated searches.
     */
    String                                      filterText;
    /**
     * Selection restored from saved state, waiting for the first load that has a list. It is
     * applied once and then cleared.
     */
    private SparseBooleanArray                  checkedItems;
    private FloatingActionButton                addButton;
    private AsyncTask<String, Void, List<Equipment>> searchTask;

    @Override public void onDataCleared()
    {
        if (actionMode != null)
        {
            actionMode.finish();
            actionMode = null;
        }
    }

    public synchronized SelectableArrayAdapter<Equipment> createAdapter(List<Equipment> equipmentList)
    {
        // The active id is read once for each adapter, so every row compares against the same
        // snapshot. A change shows up only once a new adapter is built.
        final int activeId = AppSettings.readInt("equipment_active", -1);
        return new SelectableArrayAdapter(getActivity(), R.layout.list_item_equipment, equipmentList)
        {
            @Override public void bindView(View view, Object obj, int position)
            {
                final Equipment equipment = (Equipment) obj;

                TextView templateView = (TextView) view.findViewById(R.id.equipment_data);

                String equipmentName = (StringUtils.isNotEmpty(equipment.name)) ?
                        equipment.name :
                        getString(R.string.general_equipment_nonamed);
                ViewUtils.setValue(templateView, equipmentName);

                TextView wheelPerimeterTextView = (TextView) view.findViewById(R.id.equipment_wheel_perimeter);
                final ImageButton wheelPerimeterImageButton = (ImageButton) view.findViewById(R.id.equipment_active);
                // Row state is fixed at bind time; the click handler uses this captured value, not
                // the current setting.
                final boolean active = equipment.id == activeId;
                wheelPerimeterImageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        // Only one id is stored, so tapping the active row clears it to -1, and
                        // tapping any other row moves the mark there.
                        if (active)
                            AppSettings.putInt("equipment_active", -1);
                        else
                            AppSettings.putInt("equipment_active", equipment.id);

                        // Forcing a reload builds a new adapter, so every bookmark icon is redrawn
                        // against the new active id.
                        loadEquipments(filterText, true);
                    }
                });
                wheelPerimeterImageButton.setImageDrawable(getResources().getDrawable(active ? R.drawable.ic_fa_bookmark : R.drawable.ic_fa_bookmark_o));

                ViewUtils.setDrawable(wheelPerimeterTextView, Metric.WHEEL_PERIMETER, true, true);

                // A wheel perimeter of 0 or less is shown as the unknown text instead of a
                // formatted length.
                CharSequence wheelPerimeterText = equipment != null && equipment.wheelPerimeter > 0 ?
                        Html.fromHtml(DistanceUnit.formatAuto(equipment.wheelPerimeter)) :
                        getString(R.string.general_unknown);
                wheelPerimeterTextView.setText(wheelPerimeterText);
            }
        };
    }

    private boolean isActionMode()
    {
        return actionMode != null;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        addButton.attachToListView(getListView());

        // In modal multiple-choice mode, checking the first row starts the contextual action mode
        // through the listener set below.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A long press only checks the row, and the list then opens the contextual mode;
                // returning true consumes the press.
                getListView().setItemChecked(position, true);
                return true;
            }
        });
        AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener()
        {
            private MenuItem detailItem;

            @Override public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
            {
                CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
                switch (item.getItemId())
                {
                    case R.id.action_personal_profile_measurement_detail:
                        int position = adapter.getSelectedCount();
                        openEquipmentDetail((Equipment) ((CheckableListAdapter) getListView().getAdapter()).getItem(position));
                        mode.finish();
                        break;
                    case R.id.action_personal_profile_measurements_remove:
                        final EquipmentsListFragment fragment = EquipmentsListFragment.this;
                        final CheckableListAdapter listAdapter = (CheckableListAdapter) fragment.getListAdapter();
                        // The checked positions are taken when the dialog opens, and the delete
                        // handler uses this same array.
                        final SparseBooleanArray array = listAdapter.getCheckedItemPositions();
                        // More than one entry in the array picks the plural title and message.
                        final boolean multiple = array.size() > 1;
                        new AlertDialog.Builder(fragment.getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(multiple ?
                                        R.string.general_remove_multi_confirm_title :
                                        R.string.general_remove_confirm_title)
                                .setMessage(multiple ?
                                        R.string.general_remove_multi_confirm_message :
                                        R.string.general_remove_confirm_message)
                                .setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener()
                                {
                                    @Override public void onClick(DialogInterface dialog, int which)
                                    {
                                        List<Equipment> list = new ArrayList<>();
                                        // Only positions whose value is true are turned into
                                        // records, through the adapter, before the choices are
                                        // cleared.
                                        for (int i = 0; i < array.size(); i++)
                                        {
                                            if (array.valueAt(i))
                                            {
                                                int keyAt = array.keyAt(i);
                                                list.add((Equipment) listAdapter.getItem(keyAt));
                                            }
                                        }
                                        ((CheckableListAdapter) fragment.getListAdapter()).clearChoices();
                                        mode.finish();
                                        DataAccess.getInstance().deleteEquipments(list);
                                        fragment.loadEquipments(fragment.filterText, true);
                                    }
                                })
                                .setNegativeButton(R.string.general_cancel, null)
                                .setCancelable(true)
                                .show();
                        break;
                    case R.id.action_select_all:
                        // Each row checked here goes through onItemCheckedStateChanged, so the
                        // count in the title updates row by row.
                        for (int i = 0; i < adapter.getCount(); i++)
                            if (!adapter.isItemChecked(i))
                                getListView().setItemChecked(i, true);
                        break;
                    default:
                        // Any other item goes to the activity's normal options menu handling.
                        return getActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);

                }
                return false;
            }

            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                mode.getMenuInflater().inflate(R.menu.menu_personal_profile_measurements_contextual, menu);
                // Stores the mode for isActionMode and onDataCleared, keeps the detail item for
                // enabling later, and hides the add button while selecting.
                actionMode = mode;
                detailItem = menu.findItem(R.id.action_personal_profile_measurement_detail);
                ViewUtils.setFabVisible(addButton, false);
                return true;
            }

            @Override public void onDestroyActionMode(ActionMode mode)
            {
                CheckableListAdapter listAdapter = (CheckableListAdapter) getListView().getAdapter();
                // The adapter may be missing if no load has finished yet.
                if (listAdapter != null)
                    listAdapter.clearChoices();
                ViewUtils.setFabVisible(addButton, true);
                actionMode = null;
            }

            @Override public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                CheckableListAdapter listAdapter = (CheckableListAdapter) getListView().getAdapter();

                listAdapter.setItemChecked(position);
                int selectedCount = listAdapter.getCheckedItemCount();
                // Unchecking the last row closes the mode, which also brings the add button back.
                if (selectedCount == 0)
                    mode.finish();
                else
                {
                    // Detail opens a single record, so it is enabled only when exactly one row is
                    // checked; with 3 rows checked the title reads "3" and detail is disabled.
                    ViewUtils.setMenuItemEnabled(detailItem, selectedCount == 1);
                    mode.setTitle(String.valueOf(selectedCount));
                }
            }

            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        };
        getListView().setMultiChoiceModeListener(multiChoiceModeListener);
    }

    @Override public void onClick(View view)
    {
        if (view.getId() == R.id.floating_action_button)
            openEquipmentDetail(null);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The add button layout is inflated into the base class's content view and then looked up
        // from the returned view.
        inflater.inflate(R.layout.widget_floating_action_button, (ViewGroup) contentView);
        addButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        addButton.setDrawable(getResources().getDrawable(R.drawable.ic_action_new_inverse));
        addButton.setOnClickListener(this);
        // A saved selection is not applied here but after the next load, once the list has an
        // adapter.
        if (savedInstanceState != null)
        {
            filterText = savedInstanceState.getString(FILTER_KEY);
            checkedItems = (SparseBooleanArray) savedInstanceState.getParcelable(SELECTION_KEY);
        }
        return view;
    }

    @Override public void onDataRefreshed()
    {
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override public void onDetach()
    {
        super.onDetach();
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Taps open a record only outside the contextual mode.
        if (!isActionMode())
            openEquipmentDetail((Equipment) ((CheckableListAdapter) getListView().getAdapter()).getItem(position));
    }

    @Override public void onPause()
    {
        super.onPause();
        // The refresh listener is removed while paused and set again in onResume, and a running
        // search is cancelled so its result does not reach the list.
        setOnRefreshListener(null);
        if (searchTask != null)
            searchTask.cancel(true);
    }

    @Override public boolean onQueryTextChange(String newText)
    {
        return false;
    }

    @Override public boolean onQueryTextSubmit(String text)
    {
        // The spinner starts only when the query changes or is null; submitting "bike" twice skips
        // both the spinner and the load.
        if (text == null || !text.equals(filterText))
            setRefreshing(true);
        loadEquipments(text, false);
        return false;
    }

    @Override public void onRefresh()
    {
        loadEquipments(filterText, true);
    }

    @Override public void onResume()
    {
        super.onResume();
        setOnRefreshListener(this);
        setRefreshingLater(true);
        // Every resume forces a reload, so changes made in the detail activity show up when
        // returning.
        loadEquipments(filterText, true);
        getListView().setOnItemClickListener(this);
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(FILTER_KEY, filterText);
        if (getListAdapter() != null)
        {
            CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();
            // A selection is saved only when at least one row is checked, and it is wrapped so it
            // can go into the bundle.
            if (listAdapter != null && listAdapter.getCheckedItemCount() > 0)
                outState.putParcelable(SELECTION_KEY, new SparseBooleanArrayParcelable(listAdapter.getCheckedItemPositions()));
        }
    }

    @Override public void onStart()
    {
        super.onStart();
    }

    @Override public void onStop()
    {
        super.onStop();
    }

    private void openEquipmentDetail(Equipment equipment)
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EquipmentDetailActivity.class);
        // A null equipment, from the add button, starts the detail activity with no id extra.
        if (equipment != null)
            intent.putExtra("com.torrolix.and.gliderun.equipment_id", equipment.id);
        startActivity(intent);
    }

    protected void loadEquipments(String text, boolean force)
    {
        // Without an activity the adapter and views cannot be built, so the load is skipped.
        if (!isAdded())
        {
            return;
        }
        // Loads when forced, when the text is null, or when it differs; text "road" with
        // filterText "road" and force false does nothing.
        if (force || text == null || !text.equals(filterText))
        {
            // The filter is updated before the query runs, so a reload forced during the search
            // uses the new text.
            filterText = text;
            searchTask = new AsyncTask<String, Void, List<Equipment>>()
            {
                @Override protected void onPostExecute(List<Equipment> result)
                {
                    try
                    {
                        if (result != null)
                        {
                            setListAdapter(createAdapter(result));
                            // The restored selection is applied once to the new adapter and then
                            // dropped, so later reloads do not check those rows again.
                            if (getListView() != null && checkedItems != null && checkedItems.size() > 0)
                            {
                                int s = checkedItems.size();
                                for (int i = 0; i < s; i++)
                                {
                                    int key = checkedItems.keyAt(i);
                                    boolean value = checkedItems.valueAt(i);
                                    getListView().setItemChecked(key, value);
                                }
                                checkedItems = null;
                            }
                        }
                        // The spinner is stopped even when no result arrived.
                        setRefreshing(false);
                    } catch (NullPointerException e)
                    {
                        // The fragment's views may already be gone
                    }
                }

                @Override protected List<Equipment> doInBackground(String... params)
                {
                    // Every record is loaded, and the filter runs in memory on this background
                    // thread.
                    List<Equipment> all = DataAccess.getInstance().getEquipmentDao().queryForAll();
                    String query = params[0];
                    // A null or empty query returns the whole list unfiltered.
                    if (query == null || query.isEmpty())
                        return all;
                    List<Equipment> filtered = new ArrayList<>();
                    for (Equipment equipment : all)
                        if (equipment.name != null && equipment.name.toLowerCase().contains(query.toLowerCase()))
                            filtered.add(equipment);
                    return filtered;
                }
            }.executeOnExecutor(AppUtils.serialExecutorF, text);
        }
    }
}
