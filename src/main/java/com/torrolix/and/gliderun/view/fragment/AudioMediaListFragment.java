/*
 * Shows the audio media library in a searchable, sortable list backed by a bound
 * AudioMediaService, with a player strip showing the current title and artist and play/pause, next
 * and previous buttons. Each onResume creates a new ServiceBinder; once the service is bound the
 * fragment registers as its listener and calls loadList, which queries the service on a background
 * AsyncTask and installs a fresh adapter, while onPause cancels that load and unbinds. Search
 * text, pull-to-refresh, sort preference changes and contextual actions all reload through
 * loadList, whose force flag decides whether an unchanged query is reloaded. A long press starts a
 * multi-select action mode whose actions hand the checked media to the service. The search text
 * and checked rows are kept across recreation in the saved-state bundle.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.AudioMediaDetailActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.service.AudioMediaService;
import com.torrolix.and.gliderun.domain.service.TrackPointListener;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.fragment.dialog.AudioMediaSortDialogFragment;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.StorageUtils;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioMediaListFragment extends Fragment implements OnSharedPreferenceChangeListener, OnRefreshListener, OnQueryTextListener, OnClickListener,
        OnItemClickListener, TrackPointListener, ListFragmentCallbacks {
    final static String TAG    = AudioMediaListFragment.class.getSimpleName();
    /**
     * Bundle keys are prefixed with the class name so they stay distinct from other keys in the
     * same saved state.
     */
    private final static String FILTER_KEY = TAG + "filter";
    private final static String SELECTION_KEY = TAG + "selection";

    SwipeRefreshLayout swipeRefresh;
    ListView listView;
    /**
     * Selection read from saved state in onCreateView; it is applied once to the list after the
     * next load completes and then set back to null.
     */
    SparseBooleanArray checkedItems;
    /**
     * Read in onSharedPreferenceChanged by indexing the enum values with the stored int, so the
     * stored int must be a valid ordinal.
     */
    AudioMediaSortDialogFragment.SortField sortOrder;
    /**
     * Set by onCreateActionMode and cleared by onDestroyActionMode or onDataCleared; non-null
     * exactly while the contextual bar is open.
     */
    protected ActionMode actionMode;
    private TextView titleView;
    private TextView artistView;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private View currentDataView;
    private String searchQuery;
    /**
     * The most recently started load, kept so onPause can cancel it.
     */
    private AsyncTask<String, Integer, List<AudioMedia>> loadTask;
    /**
     * Replaced by a new binder on every onResume and unbound in onPause; loadList reads its
     * service, which is null until binding completes.
     */
    private ServiceBinder<AudioMediaService> serviceHolder;

    private boolean isInActionMode() {
        return actionMode != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Local final copy so the anonymous listeners below can capture it.
        final ListView listView = this.listView;
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // A long press only checks the row; in CHOICE_MODE_MULTIPLE_MODAL the first checked item
        // starts the action mode, and returning true stops the press from also counting as a
        // click.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                listView.setItemChecked(position, true);
                return true;
            }
        });

        MultiChoiceModeListener multiChoiceModeListener =
                new MultiChoiceModeListener() {
                    private MenuItem detailMenu;


                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Each handled case finishes the mode and returns false at the end;
                        // unknown items fall through to the activity's own menu handling.
                        CheckableListAdapter listAdapter = (CheckableListAdapter) AudioMediaListFragment.this.listView.getAdapter();
                        switch (item.getItemId()) {

                            case R.id.action_select_all:

                                // Checks only rows not already checked; each setItemChecked call
                                // goes through onItemCheckedStateChanged, which updates the
                                // adapter and the title count.
                                for (int i = 0; i < listAdapter.getCount(); i++) {
                                    if (!listAdapter.isItemChecked(i)) {
                                        AudioMediaListFragment.this.listView.setItemChecked(i, true);
                                    }
                                }

                                break;


                            case R.id.action_audio_media_play:

                                // Builds the checked media list and hands it to insertEntries with
                                // true, the same call a single tap on a row makes outside action
                                // mode.
                                List<AudioMedia> mediaPlay = new ArrayList<>();

                                // A SparseBooleanArray can hold false entries for positions that
                                // were unchecked, so only keys whose value is true are collected.
                                SparseBooleanArray checkedPostionsPlay = listAdapter.getCheckedItemPositions();

                                for (int i = 0; i < checkedPostionsPlay.size(); i++) {
                                    if (checkedPostionsPlay.valueAt(i)) {
                                        mediaPlay.add((AudioMedia) listAdapter.getItem(checkedPostionsPlay.keyAt(i)));
                                    }
                                }

                                // Choices are cleared and the mode finished before the service
                                // call; the forced reload after it rebuilds the adapter with the
                                // current query.
                                listAdapter.clearChoices();

                                mode.finish();

                                serviceHolder.service.insertEntries(mediaPlay, true);

                                AudioMediaListFragment.this.loadList(AudioMediaListFragment.this.searchQuery, true);

                                break;

                            // Same collection as the play case, but insertEntries receives false.
                            case R.id.action_audio_media_playlist_add:

                                List<AudioMedia> media = new ArrayList<>();

                                SparseBooleanArray checkedPostions = listAdapter.getCheckedItemPositions();

                                for (int i = 0; i < checkedPostions.size(); i++) {
                                    if (checkedPostions.valueAt(i)) {
                                        media.add((AudioMedia) listAdapter.getItem(checkedPostions.keyAt(i)));
                                    }
                                }

                                listAdapter.clearChoices();

                                mode.finish();

                                serviceHolder.service.insertEntries(media, false);

                                AudioMediaListFragment.this.loadList(AudioMediaListFragment.this.searchQuery, true);

                                break;

                            // Collects the checked media the same way and passes them to the
                            // service's detectBpm, then reloads the list.
                            case R.id.action_audio_media_bpm_find:

                                List<AudioMedia> mediaDetect = new ArrayList<>();

                                SparseBooleanArray checkedPostionsDetect = listAdapter.getCheckedItemPositions();

                                for (int i = 0; i < checkedPostionsDetect.size(); i++) {
                                    if (checkedPostionsDetect.valueAt(i)) {
                                        mediaDetect.add((AudioMedia) listAdapter.getItem(checkedPostionsDetect.keyAt(i)));
                                    }
                                }

                                listAdapter.clearChoices();

                                mode.finish();

                                serviceHolder.service.detectBpm(mediaDetect);

                                AudioMediaListFragment.this.loadList(AudioMediaListFragment.this.searchQuery, true);

                                break;

                            // Opens AudioMediaDetailActivity with the media id under the extra
                            // key; this menu item is enabled only while exactly one row is
                            // checked.
                            case R.id.action_audio_media_detail:


                                int selectedCount = listAdapter.getSelectedCount();

                                AudioMedia audioMedia = (AudioMedia) ((CheckableListAdapter) listView.getAdapter()).getItem(selectedCount);

                                Intent intent = new Intent();

                                intent.setClass(AudioMediaListFragment.this.getActivity(), AudioMediaDetailActivity.class);

                                intent.putExtra("com.torrolix.and.gliderun.audio_media_id", audioMedia.id);

                                startActivity(intent);

                                mode.finish();

                                break;

                            default:
                                return getActivity().onMenuItemSelected(Menu.NONE, item);

                        }


                        return false;
                    }


                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.menu_audio_media_list_contextual, menu);

                        // Storing the mode in the fragment lets isInActionMode and onDataCleared
                        // see it; the detail item is kept so its enabled state can follow the
                        // check count.
                        AudioMediaListFragment.this.actionMode = mode;

                        this.detailMenu = menu.findItem(R.id.action_audio_media_detail);

                        return true;

                    }


                    @Override
                    public void onDestroyActionMode(ActionMode mode) {

                        // The adapter can be null if no load has completed yet, hence the guard.
                        CheckableListAdapter adapter = (CheckableListAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.clearChoices();
                        }

                        actionMode = null;
                    }


                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework the menu was not changed here.
                        return false;
                    }


                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                        CheckableListAdapter listAdapter = (CheckableListAdapter) listView.getAdapter();

                        // Only the position is passed to the adapter; the checked flag is not
                        // forwarded.
                        listAdapter.setItemChecked(position);

                        int nrChecked = listAdapter.getCheckedItemCount();

                        // Unchecking the last row ends the mode, so the bar never shows a count of
                        // zero.
                        if (nrChecked == 0) {
                            mode.finish();
                            return;
                        }

                        // Detail is only meaningful for one item: with 1 checked it is enabled,
                        // with 2 or more it is disabled. The title shows the count, e.g. 3 checked
                        // gives "3".
                        ViewUtils.setMenuItemEnabled(this.detailMenu, nrChecked == 1);

                        mode.setTitle(String.valueOf(nrChecked));
                    }
                };


        listView.setMultiChoiceModeListener(multiChoiceModeListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Service callback; posted to the main looper so the reload, which touches views, runs on the
     * UI thread regardless of the calling thread.
     */
    @Override
    public final void onCleared() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                loadList(searchQuery, true);
            }
        });
    }

    @Override
    public final void onDataCleared() {

        // Ends any open selection because the checked positions would no longer refer to the same
        // media.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

    }

    @Override
    public final void onDataRefreshed() {

    }

    @Override
    public final void onPointAdded(final AudioMediaPlayListEntry point) {
    }

    @Override
    public final void onPointInserted(final AudioMediaPlayListEntry point, int index) {
    }

    /**
     * Moves the track info update onto the main thread, since views may only be changed there.
     */
    @Override
    public final void onPointFlagged(final AudioMediaPlayListEntry entry, final boolean resume) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                updateTrackInfo(entry, resume);
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Clicks before binding, or while the binder has no service yet, are ignored.
        if (serviceHolder == null) {
            return;
        }

        AudioMediaService service = serviceHolder.service;
        if (service == null) {
            return;
        }


        // Each control button maps to one service call; the first match returns, so at most one
        // action runs per click.
        if (playPauseButton.equals(v)) {
            service.togglePlayPause();
            return;
        }


        if (nextButton.equals(v)) {
            service.playNext();
            return;
        }


        if (previousButton.equals(v)) {
            service.playPrevious();
            return;
        }


        // Tapping the current-track strip navigates to the audio control screen, but only when
        // something is loaded in the service and the host activity supports navigation.
        if (currentDataView.equals(v)) {
            if (service.currentEntry != null) {
                if (getActivity() instanceof NavigationHost) {
                    ((NavigationHost) getActivity()).navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_AUDIO_MEDIA_CONTROL"), false, null);
                }
            }

            return;
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);


        // The search item may be absent from the inflated menu, so every step depends on finding
        // it.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

            String hint = getResources().getString(R.string.general_search);
            searchView.setQueryHint(hint);

            // A restored non-empty query reopens the search box with the text shown but not
            // submitted, and focus is dropped so the keyboard does not open.
            if (!TextUtils.isEmpty(searchQuery)) {
                MenuItemCompat.expandActionView(searchMenuItem);
                searchView.setQuery(searchQuery, false);
                searchView.clearFocus();
            }

            // The listener is attached after setQuery, so restoring the text above does not
            // trigger onQueryTextChange or a reload.
            searchView.setOnQueryTextListener(this);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Needed so the fragment receives onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_audio_media_list, container, false);


        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        this.swipeRefresh.setOnRefreshListener(this);

        this.listView = (ListView) view.findViewById(R.id.audio_media_list);
        // Pull-to-refresh is only allowed when the list is scrolled fully to the top.
        this.listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Top of the first visible child; 0 when there are no rows. E.g. first visible
                // item 0 with its top at -12 pixels means a partial scroll, so refresh stays
                // disabled; at 0 it is enabled.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

        });


        this.titleView = (TextView) view.findViewById(R.id.audio_media_title);
        this.artistView = (TextView) view.findViewById(R.id.audio_media_artist);
        this.playPauseButton = (ImageButton) view.findViewById(R.id.audio_media_control_playpause);
        this.nextButton = (ImageButton) view.findViewById(R.id.audio_media_control_next);
        this.previousButton = (ImageButton) view.findViewById(R.id.audio_media_control_previous);

        this.currentDataView = view.findViewById(R.id.audio_media_data_current);

        // Restored values are only stored here; searchQuery is used by the first loadList and
        // checkedItems is applied in onPostExecute.
        if (savedInstanceState != null) {
            this.searchQuery = savedInstanceState.getString(FILTER_KEY);
            this.checkedItems = (SparseBooleanArray) savedInstanceState.getParcelable(SELECTION_KEY);
        }

        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (serviceHolder == null) {
            return;
        }

        // Outside action mode a tap queues just that row the same way the play action does; inside
        // action mode the tap is left to the list's modal selection and nothing happens here.
        if (!isInActionMode()) {
            AudioMedia selected = (AudioMedia) ((CheckableListAdapter) listView.getAdapter()).getItem(position);
            AudioMediaService service = serviceHolder.service;
            List<AudioMedia> entries = new ArrayList<>();
            entries.add(selected);
            service.insertEntries(entries, true);
            return;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        // Opens the sort dialog, then still returns the superclass result because there is no
        // return in this case.
        case R.id.action_audio_media_sort: {

            AudioMediaSortDialogFragment sortDialog = new AudioMediaSortDialogFragment();
            sortDialog.show(getActivity().getSupportFragmentManager(), AudioMediaSortDialogFragment.TAG);

        }


        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // The spinner is stopped because the load that would stop it is cancelled next.
        this.swipeRefresh.setRefreshing(false);
        AppSettings.unregisterListener(this);


        if (loadTask != null) {
            // Cancelling with interrupt means onPostExecute is not called for that task, so a
            // finished query cannot replace the adapter after pause.
            this.loadTask.cancel(true);
        }

        // Unbinding triggers onServiceUnbound in the binder created in onResume, which removes
        // this fragment as a service listener.
        this.serviceHolder.unbind(getActivity());
    }

    /**
     * Both query callbacks pass force false, so retyping the current text or toggling between null
     * and empty does not start a new load.
     */
    @Override
    public boolean onQueryTextChange(String queryText) {
        loadList(queryText, false);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String queryText) {
        loadList(queryText, false);
        return false;
    }

    @Override
    public void onResume() {

        super.onResume();

        AppSettings.registerListener(this);
        // A null key makes onSharedPreferenceChanged reload the sort order unconditionally. On the
        // first resume serviceHolder is still null at this point, so no load starts here; the load
        // comes from onServiceBound.
        onSharedPreferenceChanged(AppSettings.getPreferences(), null);


        this.serviceHolder = new ServiceBinder<AudioMediaService>(AudioMediaService.class, this.getActivity()) {

            @Override
            public void onServiceUnbound(AudioMediaService boundObject) {
                super.onServiceUnbound(boundObject);

                boundObject.removeListener(AudioMediaListFragment.this);
            }

            @Override
            public void onServiceBound(AudioMediaService boundObject) {
                // The list is loaded as soon as the service is available, then the fragment
                // subscribes to its playback callbacks.
                loadList(searchQuery, true);

                boundObject.addListener(AudioMediaListFragment.this);
            }


        };

        // Click listeners are set on every resume, after the service binder exists, so onClick and
        // onItemClick can reach it.
        this.currentDataView.setOnClickListener(this);

        this.playPauseButton.setOnClickListener(this);

        this.nextButton.setOnClickListener(this);

        this.previousButton.setOnClickListener(this);

        this.listView.setOnItemClickListener(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString(FILTER_KEY, searchQuery);

        if (listView != null) {

            CheckableListAdapter listAdapter = (CheckableListAdapter) this.listView.getAdapter();
            if (listAdapter != null) {

                // Nothing is saved when no row is checked, so the restored selection stays null.
                if (listAdapter.getCheckedItemCount() <= 0) {
                } else {
                    outState.putParcelable(SELECTION_KEY, new SparseBooleanArrayParcelable(listAdapter.getCheckedItemPositions()));
                }

            }

        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts to the sort key or to the null key used from onResume; other preference keys are
        // ignored.
        if (key == null || key.equals("audio_media_sort")) {
            this.sortOrder = AudioMediaSortDialogFragment.SortField.values()[sharedPreferences.getInt("audio_media_sort", 0)];

            // Reloads with force because the query is unchanged but the ordering is not.
            if (serviceHolder != null) {
                loadList(searchQuery, true);
            }
        }

    }


    /**
     * Pull-to-refresh always forces a reload of the current query.
     */
    @Override
    public void onRefresh() {
        loadList(this.searchQuery, true);
    }

    /**
     * Updates the player strip; a null entry shows "---" for title and artist, and the button
     * shows pause while playing and play otherwise.
     */
    public final void updateTrackInfo(final AudioMediaPlayListEntry entry, final boolean playing) {
        if (entry != null) {

            ViewUtils.setValue(this.titleView, entry.audioMedia.title);
            ViewUtils.setValue(this.artistView, entry.audioMedia.artist);


            StringBuilder bpm = new StringBuilder();
            int originalBpm = entry.audioMedia.bpm;
            bpm.append(originalBpm + " BPM");

            // Any tempo other than 100 percent appends the scaled BPM in brackets, e.g. 120 BPM at
            // 110 percent gives (int)(120 * 110 / 100.0) = 132 and "120 BPM [132]".
            if (entry.tempoPercentage != 100) {
                int calculatedBpm = (int) (originalBpm * entry.tempoPercentage / 100.0);
                bpm.append(" [").append(calculatedBpm).append("]");
            }

        } else {

            ViewUtils.setValue(this.titleView, "---");
            ViewUtils.setValue(this.artistView, "---");
        }


        if (playing) {
            playPauseButton.setImageResource(R.drawable.ic_action_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_action_play);
        }
    }


    protected final void loadList(final String queryText, boolean force) {

        // Skips work when the fragment is not attached, e.g. a callback posted to the main thread
        // that runs after removal.
        if (!isAdded()) {
            return;
        }

        final AudioMediaService service = serviceHolder.service;

        // The control buttons are enabled or disabled to match whether a service is bound, before
        // any early return.
        ViewUtils.setImageButtonEnabled(this.playPauseButton, service != null);
        ViewUtils.setImageButtonEnabled(this.nextButton, service != null);
        ViewUtils.setImageButtonEnabled(this.previousButton, service != null);


        if (service == null) {
            return;
        }


        // The player strip is refreshed even when the list reload below is skipped.
        updateTrackInfo(service.currentEntry, service.isPlaying());

        // Without force the load is skipped when the query equals the current one or both are null
        // or empty. E.g. current "rock" and new "rock" is skipped; current null and new "" is
        // skipped; "rock" then "roc" loads.
        if (
                    (!force) &&
                            (
                                    (queryText != null && queryText.equals(this.searchQuery)) ||
                                            (StringUtils.isNullOrEmpty(queryText) && StringUtils.isNullOrEmpty(this.searchQuery)))) {
            return;
        }

        this.swipeRefresh.setRefreshing(true);

        // The new query is recorded before the task runs, so a repeat of the same text while
        // loading is skipped by the check above.
        this.searchQuery = queryText;

        this.loadTask = new AsyncTask<String, Integer, List<AudioMedia>>() {

            @Override
            protected List<AudioMedia> doInBackground(String... params) {
                // Runs off the UI thread; the query and sort order captured at this point decide
                // the result.
                return service.findMedia(queryText, sortOrder);
            }

            @Override
            protected void onPostExecute(final List<AudioMedia> result) {
                final Activity activity = getActivity();

                // A null result or a detached fragment leaves the current adapter and spinner as
                // they are.
                if (result == null || !isAdded()) {
                    return;
                }

                // A new adapter replaces the old one on each load, which also drops any checked
                // state the old adapter held.
                AudioMediaListFragment.this.listView.setAdapter(
                            new SelectableArrayAdapter(activity, R.layout.list_item_audio_media, result) {

                                @Override
                                public void bindView(View view, Object item, int position) {

                                    AudioMedia audioMedia = (AudioMedia) item;

                                    ViewHolder holder;
                                    // The row's tag caches a ViewHolder so the child views are
                                    // looked up once per recycled row.
                                    if (view.getTag() == null) {
                                        holder = new ViewHolder(view);
                                        view.setTag(holder);
                                    } else {
                                        holder = (ViewHolder) view.getTag();
                                    }

                                    // Falls back to the file path when the media has no title.
                                    holder.title.setText(!StringUtils.isNullOrEmpty(audioMedia.title) ? audioMedia.title : audioMedia.filePath);

                                    holder.duration.setText(TimeFormat.formatClock(audioMedia.duration, true));

                                    StringBuilder builder = new StringBuilder();
                                    // Album is appended after " - " only when present; the parent
                                    // folder follows in small text, and Html.fromHtml turns the
                                    // markup into styled text.
                                    builder.append(audioMedia.artist).append(!StringUtils.isNullOrEmpty(audioMedia.album) ? " - " + audioMedia.album : "");

                                    if (audioMedia.filePath != null) {
                                        builder.append("<br/><small>");
                                        builder.append(StorageUtils.parentPath(audioMedia.filePath));
                                        builder.append("<br/></small>");
                                    }

                                    holder.description.setText(Html.fromHtml(builder.toString()));
                                    holder.bpm.setText(audioMedia.getBpmAsString() + " bpm");
                                }

                            }
                );


                // Saved selection is applied once to the new list and then cleared so later
                // reloads do not reapply it.
                if (AudioMediaListFragment.this.checkedItems != null && AudioMediaListFragment.this.checkedItems.size() > 0) {

                    for (int i = 0, l = AudioMediaListFragment.this.checkedItems.size(); i < l; i++) {
                        int key = AudioMediaListFragment.this.checkedItems.keyAt(i);
                        boolean value = AudioMediaListFragment.this.checkedItems.valueAt(i);

                        // A NullPointerException while restoring one position is caught and the
                        // remaining positions are still applied.
                        try {
                            AudioMediaListFragment.this.listView.setItemChecked(key, value);

                        } catch (NullPointerException ex) {
                            // ignored
                        }

                    }

                    AudioMediaListFragment.this.checkedItems = null;
                }


                AudioMediaListFragment.this.swipeRefresh.setRefreshing(false);
            }

        };

        // Runs on AppUtils.serialExecutor with the query as the task parameter.
        this.loadTask.executeOnExecutor(AppUtils.serialExecutor, queryText);


    }

    /**
     * Holds the four text views of one list row, found once and stored in the row's tag by
     * bindView.
     */
    final class ViewHolder {
        TextView title;
        TextView duration;
        TextView description;
        TextView bpm;

        public ViewHolder(View view) {
            super();

            this.title = (TextView) view.findViewById(R.id.list_item_audio_media_title);
            this.duration = (TextView) view.findViewById(R.id.list_item_audio_media_duration);
            this.description = (TextView) view.findViewById(R.id.list_item_audio_media_description);
            this.bpm = (TextView) view.findViewById(R.id.list_item_audio_media_bpm);
        }
    }
}
