/*
 * Shows the nutrition entries for a date period, taken from the fragment arguments, in a
 * swipe-to-refresh list, and lets the user open, add or batch-delete them. Resume,
 * pull-to-refresh, search submit and deletion all go through loadNutrition, which fetches on a
 * background executor and then installs a fresh adapter built by createAdapter. A modal
 * multi-choice action mode, started by checking a row, tracks the checked rows in the adapter,
 * hides the floating button while active and offers select-all, delete and detail actions. The
 * query text and checked positions are kept in the saved-instance bundle, and the checked
 * positions are reapplied once after the next load finishes. onPause cancels the pending load and
 * detaches the refresh listener, and onResume reattaches both.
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
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.NutritionDetailActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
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

public class NutritionListFragment extends SwipeRefreshListFragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener, ListFragmentCallbacks
{
    static final String LOG_TAG = "NutritionListFragment";
    /**
     * Both bundle keys are prefixed with the class tag, so they stay distinct from keys the
     * superclass may write into the same bundle.
     */
    private final static String FILTER_STATE_KEY = LOG_TAG + "filter";
    private final static String SELECTION_STATE_KEY = LOG_TAG + "selection";
    /**
     * Non-null exactly while the contextual mode is shown: set in onCreateActionMode and cleared
     * in onDestroyActionMode or onDataCleared. isActionModeActive reads it to stop row taps from
     * opening details during selection.
     */
    protected ActionMode actionMode;
    /**
     * Checked positions restored in onCreateView. They are held until a load completes, then
     * applied and set to null, so later reloads do not reapply old positions.
     */
    private SparseBooleanArray checkedItems;
    private FloatingActionButton floatingButton;

    /**
     * Reference to the latest load, kept only so onPause can cancel it.
     */
    private AsyncTask<String, Void, List<Nutrition>> loadTask;
    /**
     * Read from the arguments in onCreateView. Used both as the fetch bounds and for the action
     * bar subtitle.
     */
    private Date periodStart;
    private Date periodEnd;

    /**
     * Last query passed to loadNutrition. It is saved across recreation and compared on search
     * submit to skip reloading an unchanged query.
     */
    String query;

    @Override
    public final void onDataCleared()
    {
        if (actionMode != null)
        {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public final void onDataRefreshed()
    {
    }

    public final synchronized SelectableArrayAdapter<Nutrition> createAdapter(List<Nutrition> nutritions)
    {

        // A new adapter is built for every completed load. bindView fills one row from one entry.
        return new SelectableArrayAdapter<Nutrition>(getActivity(), R.layout.list_item_nutrition, nutritions)
        {
            @Override
            public final void bindView(View view, Nutrition itemHolder, int position)
            {
                Nutrition nutrition = itemHolder;
                TextView dataView = (TextView) view.findViewById(R.id.nutrition_data);

                TextView caloriesView = (TextView) view.findViewById(R.id.nutrition_calories);
                TextView waterView = (TextView) view.findViewById(R.id.nutrition_water);

                ViewUtils.setDrawable(caloriesView, Metric.CALORIES_IN, true, true);
                ViewUtils.setDrawable(waterView, Metric.HYDRATION, true, true);

                StringBuilder builder = new StringBuilder();

                // The date is always shown and the description goes on a second line. The text is
                // rendered through Html.fromHtml, so the break is markup and any markup inside the
                // description is interpreted too.
                builder.append(TimeFormat.formatDateMedium(nutrition.date));
                if (nutrition.description != null)
                {
                    builder.append("<br/>").append(nutrition.description);
                }

                dataView.setText(Html.fromHtml(builder.toString()));

                // A zero or negative calorie value hides the badge instead of showing a zero. Both
                // branches set visibility, so the result never depends on the view's prior state.
                // The water badge below follows the same rule.
                if (nutrition.calories > 0)
                {
                    caloriesView.setText(Html.fromHtml(EnergyUnit.format(nutrition.calories, true, true, null)));
                    ViewUtils.setViewVisible(caloriesView, true);
                }
                else
                {
                    ViewUtils.setViewVisible(caloriesView, false);
                }

                if (nutrition.water > 0)
                {
                    // Water is formatted in the user's preferred measure unit, not a fixed one.
                    waterView.setText(Html.fromHtml(MeasureUnit.formatWithUnit(nutrition.water, MeasureUnit.getPreferred(), true, true)));
                    ViewUtils.setViewVisible(waterView, true);
                }
                else
                {
                    ViewUtils.setViewVisible(waterView, false);
                }
            }
        };
    }

    private boolean isActionModeActive()
    {
        return actionMode != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // floatingButton was created in onCreateView, which runs before this callback, so it is
        // non-null here.
        floatingButton.attachToListView(getListView());
        // In MULTIPLE_MODAL, checking any row starts the action mode handled by choiceListener
        // below.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // A long press checks the row, which opens the action mode. Returning true
                // consumes the press so no plain click is delivered for it.
                getListView().setItemChecked(position, true);
                return true;
            }
        });
        AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener()
        {
            private MenuItem detailItem;

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
            {
                CheckableListAdapter adapter = ((CheckableListAdapter) getListView().getAdapter());

                switch (item.getItemId())
                {
                    case R.id.action_select_all:
                        for (int i = 0; i < adapter.getCount(); i++)
                        {
                            if (!adapter.isItemChecked(i))
                            {
                                // Rows are checked through the ListView rather than the adapter,
                                // so onItemCheckedStateChanged keeps the adapter, the title and
                                // the detail item in step.
                                getListView().setItemChecked(i, true);
                            }
                        }
                        break;
                    case R.id.action_nutrition_remove:
                        final NutritionListFragment fragment = NutritionListFragment.this;
                        final CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();
                        // The checked positions are captured now, because the dialog callback runs
                        // later and reads them from this array.
                        final SparseBooleanArray array = listAdapter.getCheckedItemPositions();

                        // The wording depends on the number of entries in the array. For example,
                        // two checked rows select the multi-item title and message, and one
                        // selects the singular text.
                        boolean plural = array.size() > 1;

                        new AlertDialog.Builder(fragment.getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                                                                       .setTitle(plural ?
                                                                               R.string.general_remove_multi_confirm_title :
                                                                               R.string.general_remove_confirm_title)
                                                                       .setMessage(plural ?
                                                                               R.string.general_remove_multi_confirm_message :
                                                                               R.string.general_remove_confirm_message)
                                                                       .setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener()
                                                                       {
                                                                           @Override
                                                                           public void onClick(DialogInterface dialog, int which)
                                                                           {
                                                                               List<Nutrition> list = new ArrayList<>();

                                                                               // Keys are adapter positions and values mark whether
                                                                               // each position is checked. Only true entries are
                                                                               // collected.
                                                                               for (int i = 0; i < array.size(); i++)
                                                                               {
                                                                                   if (array.valueAt(i))
                                                                                   {
                                                                                       int index = array.keyAt(i);
                                                                                       list.add((Nutrition) listAdapter.getItem(index));
                                                                                   }
                                                                               }

                                                                               ((CheckableListAdapter) fragment.getListAdapter()).clearChoices();
                                                                               // Choices are cleared and the mode is closed before
                                                                               // deleting, so no checked position refers to a row
                                                                               // about to vanish.
                                                                               mode.finish();

                                                                               DataAccess.getInstance().deleteNutritions(list);
                                                                               // refresh is true, so the list is rebuilt even
                                                                               // though the query has not changed.
                                                                               fragment.loadNutrition(fragment.query, true);
                                                                           }
                                                                       })
                                                                       .setNegativeButton(R.string.general_cancel, null)
                                                                       .setCancelable(true).show();
                        break;
                    // This item is enabled only while exactly one row is checked, as set in
                    // onItemCheckedStateChanged.
                    case R.id.action_nutrition_detail:
                        int index = adapter.getSelectedCount();
                        openDetail((Nutrition) ((CheckableListAdapter) getListView().getAdapter()).getItem(index));
                        mode.finish();
                        break;
                    default:
                        // Any other id is passed to the activity's options-menu handling, and its
                        // result is returned.
                        return getActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                mode.getMenuInflater().inflate(R.menu.menu_nutrition_contextual, menu);
                // The mode is stored so other callbacks and onDataCleared can end it.
                actionMode = mode;
                detailItem = menu.findItem(R.id.action_nutrition_detail);

                // The floating button stays hidden during selection and is shown again in
                // onDestroyActionMode.
                ViewUtils.setFabVisible(floatingButton, false);

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                CheckableListAdapter adapter = (((CheckableListAdapter) getListView().getAdapter()));
                // The adapter can be null here if the mode ends while no list adapter is set.
                if (adapter != null)
                {
                    adapter.clearChoices();
                }
                ViewUtils.setFabVisible(floatingButton, true);
                actionMode = null;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
                // The adapter's own checked state is what select-all, delete and save-state read,
                // so it is updated on every change.
                adapter.setItemChecked(position);

                int checkedItemCount = adapter.getCheckedItemCount();

                // Unchecking the last row ends the mode instead of leaving an empty selection.
                if (checkedItemCount == 0)
                {
                    mode.finish();
                    return;
                }
                // For example, with two rows checked the detail item is disabled and the title
                // reads "2". With one row checked it is enabled and the title reads "1".
                ViewUtils.setMenuItemEnabled(detailItem, checkedItemCount == 1);
                mode.setTitle(String.valueOf(checkedItemCount));
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        };
        getListView().setMultiChoiceModeListener(choiceListener);
    }

    @Override
    public void onClick(View v)
    {
        // Only the floating button is handled. Passing null opens the detail screen with no entry
        // id, for a new entry.
        if (v.getId() == R.id.floating_action_button)
        {
            openDetail(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        // These dates must be set before onResume triggers the first load, which reads them.
        periodStart = ArgumentReader.getDateArgument("com.torrolix.and.gliderun.period_start", this);
        periodEnd = ArgumentReader.getDateArgument("com.torrolix.and.gliderun.period_end", this);

        // The floating button layout is inflated into the superclass's content container and then
        // found by id in the returned view.
        inflater.inflate(R.layout.widget_floating_action_button, (ViewGroup) contentView);
        floatingButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        floatingButton.setDrawable(getResources().getDrawable(R.drawable.ic_action_new_inverse));
        floatingButton.setOnClickListener(this);

        // The selection is not applied here. It waits in checkedItems until a load has installed
        // an adapter.
        if (savedInstanceState != null)
        {
            query = savedInstanceState.getString(FILTER_STATE_KEY);
            checkedItems = (SparseBooleanArray) savedInstanceState.getParcelable(SELECTION_STATE_KEY);
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // While selecting, a tap toggles the row's checked state instead, so opening details is
        // suppressed.
        if (!isActionModeActive())
        {
            Nutrition nutrition = (Nutrition) ((CheckableListAdapter) getListView().getAdapter()).getItem(position);
            openDetail(nutrition);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Without a listener, a pull gesture while paused cannot start a load. cancel(true) also
        // allows interrupting a running fetch.
        setOnRefreshListener(null);

        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    public final boolean onQueryTextChange(String s)
    {
        // Typing alone never reloads. Only a submitted query does.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String s)
    {
        setRefreshing(true);
        // With refresh false, a load starts only if the query is null or differs from the stored
        // one.
        loadNutrition(s, false);
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setOnRefreshListener(this);
        setRefreshingLater(true);
        // refresh is true, so every resume reloads with the stored query.
        loadNutrition(query, true);

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The query is always saved. The selection is saved only when at least one row is checked,
        // so otherwise checkedItems stays null after recreation.
        outState.putString(FILTER_STATE_KEY, query);

        if (getListAdapter() != null)
        {
            CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();
            if (listAdapter != null && listAdapter.getCheckedItemCount() > 0)
            {
                outState.putParcelable(SELECTION_STATE_KEY, new SparseBooleanArrayParcelable(listAdapter.getCheckedItemPositions()));
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    private void openDetail(Nutrition nutrition)
    {
        // Without a nutrition the intent carries no id extra, which is how the floating button
        // starts a new entry.
        Intent intent = new Intent();
        intent.setClass(getActivity(), NutritionDetailActivity.class);

        if (nutrition != null)
        {
            intent.putExtra("com.torrolix.and.gliderun.nutrition_id", nutrition.id);
        }
        startActivity(intent);
    }

    protected final void loadNutrition(String query, boolean refresh)
    {
        // The body uses getActivity(), so a detached fragment returns early.
        if (!isAdded())
        {
            return;
        }

        // For example, submitting "a" while query is already "a" and refresh is false does
        // nothing. The same submit after resume, or any refresh, reloads.
        if (refresh || query == null || !query.equals(this.query))
        {
            this.query = query;

            ((NavigationHost) getActivity()).setActionBarSubtitle(TimeFormat.formatDateRange(periodStart, periodEnd));

            loadTask = new AsyncTask<String, Void, List<Nutrition>>()
            {
                @Override
                protected List<Nutrition> doInBackground(String... params)
                {
                    // Runs on the executor thread and fetches entries by the period bounds only.
                    return DataAccess.getInstance().getNutritionsBetween(periodStart, periodEnd);
                }

                @Override
                protected void onPostExecute(List<Nutrition> nutritions)
                {
                    try
                    {
                        // A null result leaves the current adapter in place but still stops the
                        // spinner.
                        if (nutritions != null)
                        {
                            setListAdapter(createAdapter(nutritions));

                            // The saved selection is reapplied through the ListView so the
                            // checked-state callbacks update the adapter and the action mode.
                            if (getListView() != null && checkedItems != null && checkedItems.size() > 0)
                            {
                                final int size = checkedItems.size();
                                for (int i = 0; i < size; i++)
                                {
                                    int position = checkedItems.keyAt(i);
                                    boolean checked = checkedItems.valueAt(i);
                                    getListView().setItemChecked(position, checked);
                                }
                                // Cleared after one use, so later reloads do not restore the old
                                // selection.
                                checkedItems = null;
                            }
                        }
                        setRefreshing(false);
                    }
                    catch (NullPointerException ex)
                    {
                        // the view may be gone if the fragment was destroyed while loading
                    }
                }
            }.executeOnExecutor(AppUtils.serialExecutor, query);
        }
    }

    @Override
    public void onRefresh()
    {
        // A pull-to-refresh forces a reload with the current query, even if it has not changed.
        loadNutrition(query, true);
    }


}
