/*
 * Shows the current track, playback and tempo controls, and a reorderable playlist, all driven by
 * an AudioMediaService that is bound in onResume and unbound in onPause. When the service
 * connects, reloadPlaylist builds the list and the fragment registers as a TrackPointListener. The
 * service then reports position, play state and tempo through onPointAdded, onPointFlagged and
 * onPointInserted, which post their UI updates to the main looper. The service holder, the
 * seek-bar tracking flag, the post-seek skip counter and the contextual action mode are shared by
 * the touch handlers and the service callbacks.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.terlici.dragndroplist.DragNDropListView;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.AudioMediaDetailActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.gliderun.domain.entity.AudioMode;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.AudioMediaService;
import com.torrolix.and.gliderun.domain.service.TrackPointListener;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.bpm.BpmFindDialog;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.DraggableArrayAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioMediaControlFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, TrackPointListener, ListFragmentCallbacks {
    static final String TAG = "AudioMediaControlFragment";
    /**
     * Non-null only while the playlist's contextual action mode is open. It is set in
     * onCreateActionMode and cleared in onDestroyActionMode or onDataCleared, and
     * isActionModeActive reads it to decide whether tapping a row plays it.
     */
    protected ActionMode actionMode;

    /**
     * A new holder is created in each onResume and unbound in onPause. Its service arrives
     * asynchronously, so several handlers check both the holder and its service for null before
     * use.
     */
    ServiceBinder<AudioMediaService> serviceHolder;

    private TextView titleView;

    private TextView artistView;

    private TextView albumView;

    private TextView bpmView;

    private FloatingActionButton playPauseButton;

    private ImageButton nextButton;

    private ImageButton previousButton;

    SeekBar progressBar;

    private SeekBar tempoBar;

    /**
     * Last tempo percentage sent to the service from the tempo bar. onProgressChanged compares
     * against it so setTempo is called only when the rounded percentage changes.
     */
    private int tempoValue;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. onProgressChanged acts only while
     * it is set, and onPointAdded leaves progressBar alone then so playback reports don't move the
     * bar under the user's finger.
     */
    private boolean tracking;

    TextView durationTotalView;

    TextView durationCurrentView;

    private TextView tempoValueView;

    private DragNDropListView playlistView;

    private View currentDataView;

    private View playbackSection;

    /**
     * Number of upcoming onPointAdded calls to ignore, set to 1 after a seek. It is decremented on
     * every call, even at zero, so it keeps going below zero; only a positive value causes a skip.
     */
    private int progressSkipCount;
    SwipeRefreshLayout refreshLayout;

    /**
     * Casts the list's current adapter. This returns null while no adapter has been set yet, which
     * onDestroyActionMode checks for.
     */
    private CheckableListAdapter getPlaylistAdapter() {
        return (CheckableListAdapter) playlistView.getAdapter();
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * Runs after onCreateView, so playlistView is already inflated. Sets up modal multi-choice
     * selection, where a long press checks a row and opens the contextual action bar.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        playlistView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        playlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Checking an item in CHOICE_MODE_MULTIPLE_MODAL starts the action mode. Returning
                // true consumes the long press so no click follows it.
                playlistView.setItemChecked(position, true);
                return true;
            }
        });


        // Drives the contextual action bar. It mirrors checked rows into the adapter, enables the
        // single-item actions only when exactly one row is checked, and finishes the mode when no
        // rows remain checked.
        AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

            // Kept from onCreateActionMode so onItemCheckedStateChanged can enable or disable them
            // as the selection changes.
            private MenuItem detailItem;

            private MenuItem playItem;

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                CheckableListAdapter adapter = getPlaylistAdapter();


                switch (item.getItemId()) {
                    case R.id.action_audio_media_play: {

                        int i = adapter.getSelectedCount();

                        serviceHolder.service.playEntry((AudioMediaPlayListEntry) getPlaylistAdapter().getItem(i));
                        mode.finish();
                        break;
                    }
                    case R.id.action_audio_media_detail: {

                        int i = adapter.getSelectedCount();
                        AudioMediaPlayListEntry entry = (AudioMediaPlayListEntry) getPlaylistAdapter().getItem(i);

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), AudioMediaDetailActivity.class);
                        intent.putExtra("com.torrolix.and.gliderun.audio_media_id", entry.audioMedia.id);
                        startActivity(intent);
                        mode.finish();
                        break;
                    }
                    case R.id.action_audio_media_playlist_remove: {

                        // Collects the entry at every position whose value is still true.
                        // SparseBooleanArray can hold false values for rows that were unchecked,
                        // hence the valueAt test.
                        List<AudioMediaPlayListEntry> l = new ArrayList<AudioMediaPlayListEntry>();
                        SparseBooleanArray positions = adapter.getCheckedItemPositions();

                        for (int i = 0; i < positions.size(); i++) {
                            if (positions.valueAt(i)) {
                                l.add((AudioMediaPlayListEntry) adapter.getItem(positions.keyAt(i)));
                            }
                        }
                        // Selection is cleared and the mode finished first. Then the service drops
                        // the entries, and reloadPlaylist rebuilds the adapter from the service's
                        // playlist so the removed rows disappear.
                        getPlaylistAdapter().clearChoices();
                        mode.finish();

                        AudioMediaService service = serviceHolder.service;

                        service.removeEntries(l);
                        reloadPlaylist();

                        break;
                    }
                    case R.id.action_select_all: {
                        // Goes through playlistView.setItemChecked rather than the adapter, so
                        // each newly checked row also fires onItemCheckedStateChanged, which
                        // updates the adapter and the count in the title.
                        for (int position = 0; position < adapter.getCount(); position++) {
                            if (!adapter.isItemChecked(position)) {
                                playlistView.setItemChecked(position, true);
                            }
                        }
                        break;
                    }
                    default: {
                        // Items not handled here go to the activity's menu handling with feature
                        // id 0, and its result is returned as this method's result.
                        return getActivity().onMenuItemSelected(0, item);
                    }
                }

                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.menu_audio_media_control_contextual, menu);

                // Storing the mode makes isActionModeActive true, which stops onItemClick from
                // playing entries while rows are being selected.
                AudioMediaControlFragment.this.actionMode = actionMode;

                detailItem = menu.findItem(R.id.action_audio_media_detail);
                playItem = menu.findItem(R.id.action_audio_media_play);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                CheckableListAdapter adapter = getPlaylistAdapter();
                // The adapter can be null if the mode ends before any playlist has been loaded.
                if (adapter != null) {
                    adapter.clearChoices();
                }

                AudioMediaControlFragment.this.actionMode = null;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                CheckableListAdapter adapter = getPlaylistAdapter();
                // The adapter keeps its own checked set alongside the list's, and the adapter's
                // count decides what follows.
                adapter.setItemChecked(position);
                int checkedCount = adapter.getCheckedItemCount();
                // Unchecking the last row ends the mode, and onDestroyActionMode then clears the
                // adapter's choices and the actionMode field.
                if (checkedCount == 0) {
                    mode.finish();
                    return;
                }

                ViewUtils.setMenuItemEnabled(detailItem, checkedCount == 1);
                ViewUtils.setMenuItemEnabled(playItem, checkedCount == 1);
                // The action bar title shows the number of checked rows, for example "3".
                mode.setTitle(String.valueOf(checkedCount));

            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed here; enabling of
                // items happens in onItemCheckedStateChanged instead.
                return false;

            }

        };

        playlistView.setMultiChoiceModeListener(multiChoiceModeListener);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPointFlagged(final AudioMediaPlayListEntry e, final boolean flagged) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                updateUi(e, flagged);
            }
        });
    }

    /**
     * Maps the playback position to seek-bar units: 30000 of 120000 ms on a bar with max 1000
     * gives 250. Clock labels and the bar are updated only when that value differs from the bar's
     * current position.
     */
    @Override
    public void onPointAdded(AudioMediaPlayListEntry event) {
        final long currentMsec = event.currentMsec;
        final long totalMsec = event.getTotalMsec();

        final long progress = (int) Math.round((0.0 + currentMsec) * progressBar.getMax() / totalMsec);

        {
            // The skip test comes before the comparison, so a skipped call posts nothing at all.
            if (progressSkipCount-- > 0) return;
        }
        if (progressBar.getProgress() != progress) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setValue(durationCurrentView, TimeFormat.formatClock(currentMsec, true));

                    ViewUtils.setValue(durationTotalView, TimeFormat.formatClock(totalMsec, true));
                    // While the user is dragging, only the clock labels change and the bar keeps
                    // the finger's position.
                    if (!tracking) {
                        progressBar.setProgress((int) progress);
                    }

                }
            });
        }
    }

    @Override
    public void onPointInserted(AudioMediaPlayListEntry entry, int tempoAdjust) {
        updateTempoControl(entry, tempoAdjust, true);
    }


    /**
     * Returns silently until both the holder and its service exist, so taps before binding do
     * nothing. The clicked view is matched against each control by equality.
     */
    @Override
    public void onClick(View view) {
        ServiceBinder<AudioMediaService> h = serviceHolder;
        if (h == null) return;
        AudioMediaService s = h.service;

        if (s == null) return;

        if (playPauseButton.equals(view)) {
            s.togglePlayPause();
        } else if (nextButton.equals(view)) {
            s.playNext();
        } else if (previousButton.equals(view)) {
            s.playPrevious();
        } else if (currentDataView.equals(view)) {
            // Opens the detail screen for the track now playing, passing its audio media id as an
            // extra. With no current entry the tap does nothing.
            AudioMediaPlayListEntry e = s.currentEntry;
            if (e != null) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AudioMediaDetailActivity.class);

                intent.putExtra("com.torrolix.and.gliderun.audio_media_id", e.audioMedia.id);
                startActivity(intent);
            }
        } else if (tempoValueView.equals(view)) {
            showBpmDialog();
        }
    }

    /**
     * Opens a BPM finder for the current track. A chosen BPM is written to the entry's media,
     * saved through the audio media DAO, and shown in the tempo label with the current percentage.
     * Without a loaded track, a toast is shown instead.
     */
    private void showBpmDialog() {
        AudioMediaService s = serviceHolder.service;

        if (s == null) return;

        final AudioMediaPlayListEntry entry = s.currentEntry;
        if (entry != null) {
            new BpmFindDialog(entry.audioMedia, entry.audioMedia.bpm, s, getActivity()) {
                @Override
                public void onBpmSelected(int bpm) {
                    entry.audioMedia.bpm = bpm;
                    AudioMedia am = entry.audioMedia;
                    DataAccess.getInstance().database.getAudioMediaDao().update(am);
                    tempoValueView.setText((entry != null ? entry.getCurrentBPMString() : "") + " " + entry.tempoPercentage + "%");
                }
            };
        } else {
            Toaster.showToast(R.string.audio_media_no_audio_loaded);
        }
    }

    /**
     * Inflates the layout, wires the controls to this fragment's listener methods, and binds the
     * mode switch to a preference. No playlist data is loaded here; that waits for the service
     * connection started in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_audio_media_control, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(this);

        playlistView = (DragNDropListView) rootView.findViewById(R.id.audio_media_playlist);


        // Pull-to-refresh is enabled only when the list is scrolled to its very top, meaning the
        // first visible item is 0 and its top edge is not above the list. Otherwise a downward
        // swipe scrolls the list instead of refreshing.
        playlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list, or a missing list view, counts as being at the top.
                int topRowVerticalPosition = (playlistView == null || playlistView.getChildCount() == 0) ? 0 : playlistView.getChildAt(0).getTop();
                refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

            }

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
            }
        });

        titleView = (TextView) rootView.findViewById(R.id.audio_media_title);
        artistView = (TextView) rootView.findViewById(R.id.audio_media_artist);
        albumView = (TextView) rootView.findViewById(R.id.audio_media_album);
        bpmView = (TextView) rootView.findViewById(R.id.audio_media_bpm);

        durationTotalView = (TextView) rootView.findViewById(R.id.audio_media_duration_total);
        durationCurrentView = (TextView) rootView.findViewById(R.id.audio_media_duration_current);

        tempoBar = (SeekBar) rootView.findViewById(R.id.audio_media_control_tempo);
        tempoValueView = (TextView) rootView.findViewById(R.id.audio_media_control_tempo_value);
        progressBar = (SeekBar) rootView.findViewById(R.id.audio_media_control_progress);

        playPauseButton = (FloatingActionButton) rootView.findViewById(R.id.audio_media_control_playpause);
        // Starts with the play icon; updateUi switches it once the play state is known from the
        // service.
        playPauseButton.setImageResource(R.drawable.ic_action_play);
        nextButton = (ImageButton) rootView.findViewById(R.id.audio_media_control_next);
        previousButton = (ImageButton) rootView.findViewById(R.id.audio_media_control_previous);
        currentDataView = rootView.findViewById(R.id.audio_media_data_current);
        playbackSection = rootView.findViewById(R.id.audio_media_control_playback_section);

        currentDataView.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        tempoBar.setOnSeekBarChangeListener(this);
        progressBar.setOnSeekBarChangeListener(this);

        playlistView.setOnItemClickListener(this);

        tempoValueView.setOnClickListener(this);


        CompoundButton switchView = (CompoundButton) rootView.findViewById(R.id.audio_media_control_mode);


        // The switch is bound to the activity_audio_mode string preference, with
        // ADJUST_TO_TARGET_CADENCE and NONE as its two values.
        AppSettings.bindStringPreference(switchView, "activity_audio_mode", AudioMode.ADJUST_TO_TARGET_CADENCE.toString(), AudioMode.NONE.toString());

        return rootView;
    }

    /**
     * Ignored while the action mode is open, so taps toggle selection instead. Otherwise the
     * tapped entry is reloaded through the playlist entry DAO before the service plays it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ServiceBinder<AudioMediaService> h = serviceHolder;
        if (h == null) return;
        if (!isActionModeActive()) {
            AudioMediaService s = h.service;

            AudioMediaPlayListEntry e = (AudioMediaPlayListEntry) getPlaylistAdapter().getItem(position);
            DataAccess.getInstance().getAudioMediaPlayListEntryDao().refresh(e);

            s.playEntry(e);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handles only the BPM-find item; any other item falls through to the default handling.
        if (id == R.id.audio_media_control_tempo_find) {
            {
                showBpmDialog();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes any open selection mode. Setting the field to null here as well leaves it null
     * whatever order the action mode callbacks run in.
     */
    @Override
    public final void onDataCleared() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Stops the refresh spinner, stops preference callbacks and unbinds the service, and unbinding
     * removes this fragment as a listener. onResume redoes each step with a fresh binder.
     */
    @Override
    public void onPause() {
        super.onPause();
        refreshLayout.setRefreshing(false);

        AppSettings.unregisterListener(this);

        serviceHolder.unbind(getActivity());
    }

    /**
     * Acts only during a user drag, on an enabled bar, with a connected service. Only the tempo
     * bar reacts here; the progress bar seeks once, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progr, boolean fromUser) {
        ServiceBinder<AudioMediaService> h = serviceHolder;
        if (!tracking || !seekBar.isEnabled() || h == null) {
            return;
        }
        AudioMediaService s = h.service;
        if (s == null) return;
        if (tempoBar.equals(seekBar)) {
            // Seek bar position maps to a tempo percentage between 50 and 200
            int progress = (int) (50 + Math.round(150 * (0.0 + progr) / seekBar.getMax()));

            // For example, position 50 on a bar with max 100 gives 50 + round(75) = 125%. setTempo
            // is called only when this differs from the last value sent, so drags within one
            // percent send nothing.
            if (Math.abs(tempoValue - progress) > 0) {
                tempoValue = progress;

                s.setTempo(tempoValue);
            }
        }

    }

    /**
     * Shows the spinner until reloadPlaylist clears it. It then applies the stored preferences and
     * binds a fresh service holder whose connection callback loads the playlist and registers this
     * fragment for track callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshLayout.setRefreshing(true);
        AppSettings.registerListener(this);
        // A null key makes onSharedPreferenceChanged apply every preference it handles.
        onSharedPreferenceChanged(AppSettings.getPreferences(), null);

        serviceHolder = new ServiceBinder<AudioMediaService>(AudioMediaService.class, getActivity()) {

            @Override
            public final void onServiceConnected(AudioMediaService service) {
                reloadPlaylist();
                service.addListener(AudioMediaControlFragment.this);
            }

            @Override
            public final void onServiceUnbound(AudioMediaService service) {
                super.onServiceUnbound(service);
                service.removeListener(AudioMediaControlFragment.this);
            }
        };

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key == null || "audio_media_playback_control_show".equals(key)) {
            ViewUtils.setViewVisible(playbackSection, prefs.getBoolean("audio_media_playback_control_show", true));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;

        ServiceBinder<AudioMediaService> h = serviceHolder;
        AudioMediaService s = h.service;

        if (progressBar.equals(seekBar) && s != null) {
            s.seek((long) (int) Math.round(seekBar.getProgress() * s.getCurrentDuration() / seekBar.getMax()));

            progressSkipCount = 1;// Skip the next progress event

        }

    }


    /**
     * Fills the now-playing labels from the entry, or placeholders when it is null, and picks the
     * play or pause icon from playing. With no entry, both seek bars are disabled, so nothing can
     * be dragged without a track.
     */
    public final void updateUi(AudioMediaPlayListEntry entry, boolean playing) {
        if (entry != null) {
            ViewUtils.setValue(titleView, entry.audioMedia.title);
            ViewUtils.setValue(artistView, entry.audioMedia.artist);
            ViewUtils.setValue(albumView, entry.audioMedia.album);
            // The label shows the stored BPM, then the entry's current BPM string in brackets.
            String info = entry.audioMedia.bpm + " BPM";
            info += " [" + (entry != null ? entry.getCurrentBPMString() : "") + "]";
            ViewUtils.setValue(bpmView, info);
            updateTempoControl(entry, entry.tempoPercentage, true);

        } else {
            ViewUtils.setValue(titleView, "---");
            ViewUtils.setValue(artistView, "---");
            ViewUtils.setValue(albumView, "---");
            ViewUtils.setValue(bpmView, "???");
        }

        if (playing) {
            playPauseButton.setImageResource(R.drawable.ic_action_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_action_play);
        }

        ViewUtils.setViewEnabled(tempoBar, entry != null);
        ViewUtils.setViewEnabled(progressBar, entry != null);

        ViewUtils.resetListState(playlistView);

    }

    /**
     * Rebuilds the playlist adapter from a copy of the service's entries and refreshes the
     * now-playing area. Because it is a copy, the rows keep their state until the next reload. It
     * returns early when the fragment is detached, and with no service it only disables the
     * transport buttons.
     */
    public final void reloadPlaylist() {
        if (!isAdded()) {
            return;
        }
        AudioMediaService s = serviceHolder.service;

        ViewUtils.setFabEnabled(playPauseButton, s != null);
        ViewUtils.setImageButtonEnabled(nextButton, s != null);
        ViewUtils.setImageButtonEnabled(previousButton, s != null);

        if (s == null) return;
        refreshLayout.setRefreshing(true);
        ArrayList<AudioMediaPlayListEntry> l = new ArrayList<AudioMediaPlayListEntry>(s.getPlayList().audioMediaPlayListEntries);

        playlistView.setDragNDropAdapter(new DraggableArrayAdapter(getActivity(), l) {

            @Override
            public void bindView(View view, Object data, int position) {
                AudioMediaPlayListEntry entry = (AudioMediaPlayListEntry) data;
                AudioMediaService service = serviceHolder.service;
                final AudioMedia audioMedia = entry.audioMedia;
                TextView textView = (TextView) view.findViewById(R.id.list_item_audio_media_title);

                String title = !StringUtils.isNullOrEmpty(audioMedia.title) ? audioMedia.title : audioMedia.filePath;

                if (service != null) {
                    if (entry.equals(service.currentEntry)) {
                        textView.setText(Html.fromHtml("<b>" + title + "</b>"));

                    } else {
                        textView.setText(title);
                    }
                } else {
                    textView.setText(title);
                }

                textView = (TextView) view.findViewById(R.id.list_item_audio_media_duration);
                TextView artView = ((TextView) view.findViewById(R.id.list_item_audio_media_description));
                TextView bpmView = ((TextView) view.findViewById(R.id.list_item_audio_media_bpm));
                textView.setText(TimeFormat.formatClock(audioMedia.duration, true));
                // The description is the artist, followed by " - album" only when an album is set.
                artView.setText(audioMedia.artist + (!StringUtils.isNullOrEmpty(audioMedia.album) ? " - " + audioMedia.album : ""));
                bpmView.setText(audioMedia.getBpmAsString() + " bpm");

            }

            @Override
            public void onItemMoved(DragNDropListView parent, int fromPosition, int toPosition) {
                ListAdapter adapter = parent.getAdapter();
                AudioMediaPlayListEntry eFrom = (AudioMediaPlayListEntry) adapter.getItem(fromPosition);
                AudioMediaPlayListEntry eTo = (AudioMediaPlayListEntry) adapter.getItem(toPosition);

                double order;
                // Dropping onto the last row places the entry 100 beyond that row's order.
                if (toPosition == adapter.getCount() - 1) {
                    //last position order aux value
                    order = eTo.order + 100;
                } else {
                    // Finds the entry with the largest order below the target's, which is the one
                    // just before the target in playlist order.
                    AudioMediaPlayListEntry eTup = null;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        AudioMediaPlayListEntry eI = (AudioMediaPlayListEntry) adapter.getItem(i);
                        if (eI.order < eTo.order) {
                            if (eTup != null) {
                                if (eI.order > eTup.order) {
                                    eTup = eI;
                                }
                            } else {
                                eTup = eI;
                            }
                        }
                    }

                    // With no such entry the target is first, so the moved entry goes 1 below it.
                    // Otherwise it takes the midpoint between the two: orders 4 and 6 give 5, and
                    // 4 and 5 give 4.5.
                    if (eTup == null) {
                        order = eTo.order - 1;

                    } else {
                        order = eTo.order - (eTo.order - eTup.order) / 2.0;
                    }


                }
                eFrom.order = order;

                AudioMediaService s = serviceHolder.service;
                DataAccess.getInstance().getAudioMediaPlayListEntryDao().update(eFrom);
                // The service refreshes its playlist before this view rebuilds from it. The
                // refresh gesture, which onDragStarted turned off, is turned back on afterwards.
                s.refreshPlayList();
                reloadPlaylist();
                refreshLayout.setEnabled(true);
            }

            @Override
            public void onDragStarted() {
                refreshLayout.setEnabled(false);
            }
        });

        // Uses the service's current entry and play state, so the labels and icons match the list
        // after each reload.
        updateUi(s.currentEntry, s.isPlaying());

        refreshLayout.setRefreshing(false);

    }

    /**
     * Does the reverse of the mapping in onProgressChanged: 125% on a bar with max 100 gives 75 *
     * 100 / 150 = 50, with integer division truncating. The label and bar updates are posted to
     * the main looper, because service callbacks call this method too.
     */
    private void updateTempoControl(final AudioMediaPlayListEntry entry, final int tempo, boolean force) {
        final int progress = (tempo - 50) * tempoBar.getMax() / 150;

        // force refreshes the label even when the bar already sits at the right position, as it
        // does after a drag.
        if (force || tempoBar.getProgress() != progress) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tempoValueView.setText((entry != null ? entry.getCurrentBPMString() : "") + " " + tempo + "%");
                    tempoBar.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        reloadPlaylist();

    }

    /**
     * These ListFragmentCallbacks hooks do nothing here; onDataCleared is the only one of the
     * three this fragment acts on.
     */
    @Override

    public final void onCleared() {
    }

    @Override
    public final void onDataRefreshed() {
    }


}
