/*
 * Shows the saved session analytics configurations as a list and lets the user filter, open,
 * create or delete them. Each configuration is stored as JSON in AppSettings under a key starting
 * with "session_analytics.value.". loadSessions scans those keys, keeps the names that match the
 * filter and installs a fresh adapter. Loading is triggered from the session service binder
 * created in onResume, and that binder is released in onPause. Long-pressing a row starts a
 * multi-select action mode that offers select-all and delete. The filter and the checked positions
 * are saved with the instance state and reapplied on the next load.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.text.Html;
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
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SessionsAnalyticsActivity;
import com.torrolix.and.gliderun.domain.entity.SessionSummary;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionsAnalyticsListFragment extends ListFragment implements SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener, ListFragmentCallbacks {
    /**
     * Also serves as the prefix of the two bundle keys below, which keeps them distinct from keys
     * other fragments put into the same bundle.
     */
    static final           String TAG        = SessionsAnalyticsListFragment.class.getSimpleName();
    private static final   String FILTER_KEY = TAG + "filter";
    private static final   String SELECTION_KEY = TAG + "selection";
    /**
     * Non-null only while the contextual mode is running; onItemClick checks it so that taps
     * during selection do not open a session.
     */
    protected       ActionMode           actionMode;
    /**
     * The query last applied by loadSessions; it is saved in the instance state and reused for the
     * reload after binding and after a delete.
     */
    String filter;
    private FloatingActionButton fab;
    /**
     * Checked positions restored from saved state; the next loadSessions applies them once and
     * then sets this to null.
     */
    private SparseBooleanArray selection;
    private ServiceBinder<SessionService> sessionService;

    /**
     * Finishing the mode reaches onDestroyActionMode, which clears the adapter's choices, shows
     * the FAB again and resets the field there as well.
     */
    @Override
    public final void onDataCleared() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * A new adapter is built for every load; each row shows the session name, or a placeholder
     * string when the name is null or empty.
     */
    private synchronized SelectableArrayAdapter<SessionSummary> createAdapter(List<SessionSummary> sessions) {
        return new SelectableArrayAdapter<SessionSummary>(getActivity(), R.layout.list_item_session_analytics, sessions) {
            @Override
            public final void bindView(View view, SessionSummary object, int position) {
                SessionSummary session = object;

                TextView title = (TextView) view.findViewById(R.id.list_item_data);
                StringBuilder data = new StringBuilder();
                if (!TextUtils.isEmpty(session.name)) {
                    data.append(session.name);
                } else {
                    data.append(SessionsAnalyticsListFragment.this.getString(R.string.general_analytic_nonamed));
                }
                // The text goes through Html.fromHtml, so markup in a name is rendered instead of
                // shown literally; for example, "<b>Hill</b>" appears as bold Hill.
                title.setText(Html.fromHtml(data.toString()));
            }
        };
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because the fab field is set there, and the list
        // view is only reached through getListView from this point on.
        fab.attachToListView(getListView());
        // With MULTIPLE_MODAL, checking any item starts the action mode that the listener below
        // drives.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Checking the pressed row starts the modal selection; returning true consumes the
                // press so no item click follows it.
                getListView().setItemChecked(position, true);
                return true;
            }
        });

        AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
            final SessionsAnalyticsListFragment fragment = SessionsAnalyticsListFragment.this;

            @Override
            public final boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                boolean retVal = false;

                CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
                switch (item.getItemId()) {
                    // Only unchecked rows are checked, because each setItemChecked call reaches
                    // onItemCheckedStateChanged, which updates the adapter and the count in the
                    // title.
                    case R.id.action_select_all:
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (!adapter.isItemChecked(i)) {
                                getListView().setItemChecked(i, true);
                            }
                        }

                        break;

                    case R.id.action_items_discard:

                        final CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();
                        // Captured when the dialog is built and read later by the positive button,
                        // so the positions refer to the adapter that is showing at that moment.
                        final SparseBooleanArray array = listAdapter.getCheckedItemPositions();
                        // Selects the plural title and message when the array holds more than one
                        // entry.
                        boolean multi = array.size() > 1;


                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(multi ? R.string.general_remove_multi_confirm_title : R.string.general_remove_confirm_title)
                                .setMessage(multi ? R.string.general_remove_multi_confirm_message : R.string.general_remove_confirm_message)
                                .setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("unchecked")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only entries whose value is true are collected, and this
                                        // happens before the choices are cleared and the mode is
                                        // finished.
                                        List<SessionSummary> sessions = new ArrayList<>();
                                        for (int i = 0; i < array.size(); i++) {
                                            if (array.valueAt(i)) {
                                                int position = array.keyAt(i);
                                                SessionSummary session = (SessionSummary) listAdapter.getItem(position);
                                                sessions.add(session);
                                            }
                                        }
                                        CheckableListAdapter adapter = (CheckableListAdapter) fragment.getListAdapter();
                                        adapter.clearChoices();
                                        mode.finish();

                                        for (SessionSummary summ : sessions) {
                                            // Deletes the stored JSON under the same key prefix
                                            // that loadSessions scans and the setup screen writes.
                                            AppSettings.remove("session_analytics.value." + summ.id);
                                        }
                                        // Forced so the list is rebuilt even though the filter has
                                        // not changed.
                                        loadSessions(filter, true);
                                    }
                                })
                                .setNegativeButton(R.string.general_cancel, null)
                                .setCancelable(true)
                                .show();

                        break;


                    default:
                        // Any other contextual item is passed to the activity's options-menu
                        // handling, and its result becomes the return value.
                        retVal = getActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                        break;
                }
                return retVal;
            }

            @Override
            public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_sessions_analytics_contextual, menu);
                // Recorded so that onItemClick ignores taps and onDataCleared can end the mode.
                actionMode = mode;

                // The FAB stays hidden while a selection is in progress; onDestroyActionMode shows
                // it again.
                ViewUtils.setFabVisible(fab, false);
                return true;
            }

            @Override
            public final void onDestroyActionMode(ActionMode mode) {
                // Null-checked because the mode can end when no adapter is installed.
                CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
                if (adapter != null) {
                    adapter.clearChoices();
                }
                ViewUtils.setFabVisible(fab, true);
                actionMode = null;

            }

            @Override
            public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
                // The adapter's own checked state mirrors the list; when the last row is unchecked
                // the count drops to 0 and the mode ends, otherwise the title shows the count,
                // such as "3".
                adapter.setItemChecked(position);

                int count = adapter.getCheckedItemCount();
                if (count == 0) {
                    mode.finish();
                } else {
                    mode.setTitle(String.valueOf(count));
                }
            }

            @Override
            public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed after creation.
                return false;
            }
        };
        getListView().setMultiChoiceModeListener(multiChoiceModeListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.floating_action_button:
                // Opens the analytics activity without a session id.
                openSession(null);

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchItem = menu.findItem(R.id.action_search);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);


        // The button is inflated into the list fragment's root view, which is cast to ViewGroup so
        // it can hold the button.
        inflater.inflate(R.layout.widget_floating_action_button, (ViewGroup) view);
        fab = (FloatingActionButton) view.findViewById(R.id.floating_action_button);

        fab.setDrawable(getResources().getDrawable(R.drawable.ic_action_new_inverse));
        fab.setOnClickListener(this);
        // Only restores state here; the filter and the pending selection take effect in
        // loadSessions once the service is bound.
        if (savedInstanceState != null) {
            filter = savedInstanceState.getString(FILTER_KEY);
            selection = (SparseBooleanArray) savedInstanceState.getParcelable(SELECTION_KEY);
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
        // While the action mode is active, taps toggle selection instead of opening the session.
        if (!isActionModeActive()) {
            CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
            SessionSummary session = (SessionSummary) adapter.getItem(position);
            openSession(session);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the binder created in onResume, so each resume binds a new instance and each
        // pause releases it.
        sessionService.unbind(getActivity());
    }

    // Search query callback; does nothing
    @Override
    public final boolean onQueryTextChange(String newText) {
        return false;
    }

    // Search query callback; reloads the list with the query as filter
    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Not forced, so submitting the query that is already the filter changes nothing.
        loadSessions(query, false);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onServiceBound reloads the list with the current filter, forced, so the list is
        // refreshed every time the fragment resumes.
        sessionService = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public final void onServiceConnected(SessionService service) {
                super.onServiceConnected(service);
            }

            @Override
            public final void onServiceBound(SessionService service) {
                loadSessions(filter, true);
            }
        };
        getListView().setOnItemClickListener(this);
    }

    @Override
    public final void onDataRefreshed() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The filter is always saved; the selection is saved only when at least one row is
        // checked.
        outState.putString(FILTER_KEY, filter);
        if (getListAdapter() != null) {
            CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();
            if (listAdapter != null && listAdapter.getCheckedItemCount() > 0) {
                SparseBooleanArrayParcelable selection = new SparseBooleanArrayParcelable(listAdapter.getCheckedItemPositions());
                outState.putParcelable(SELECTION_KEY, selection);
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

    private void openSession(SessionSummary session) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SessionsAnalyticsActivity.class);

       // Only an existing session puts its id into the extra.
       if (session !=null) {
            intent.putExtra("com.torrolix.and.gliderun.session_analytics_config", session.id);
        }
        startActivity(intent);
    }

    /**
     * Does nothing unless the fragment is attached. A non-forced call with the current filter
     * returns early, and the comparison is case-sensitive: with filter "run", submitting "run"
     * returns, but "Run" reloads. A null query is never skipped. An empty or null query keeps
     * every configuration; otherwise names are matched as case-insensitive substrings, so "RUN"
     * matches "Morning run", and entries with a null name are left out.
     */
    protected final void loadSessions(final String query, boolean forced) {
        if (!isAdded()) {
            return;
        }
        if (!forced && query != null && query.equals(filter)) {
            return;
        }

        filter = query;

        List<SessionSummary> sessions = new ArrayList<>();
        // Every preference key is examined; rows appear in the order the returned map yields its
        // keys, with no sorting.
        for (String key:AppSettings.getPreferences().getAll().keySet()) {
            if (key.startsWith("session_analytics.value.")) {
                SessionSummary config = SessionSummary.fromJson(AppSettings.getPreferences().getString(key, null));
                if (TextUtils.isEmpty(query) || (config.name != null && config.name.toLowerCase().contains(query.toLowerCase()))) {
                    sessions.add(config);
                }
            }
        }
        // The new adapter replaces the old one together with its checked state, which is why a
        // saved selection is reapplied below.
        setListAdapter(createAdapter(sessions));


        // Saved positions are applied as they were stored, which assumes the rows come in the same
        // order; clearing the field afterwards stops later reloads from applying them again.
        if (getListView() != null && selection != null && selection.size() > 0) {
            int size = selection.size();
            for (int i = 0; i < size; i++) {
                int key = selection.keyAt(i);
                boolean value = selection.valueAt(i);
                getListView().setItemChecked(key, value);
            }
            selection = null;
        }
    }
}
