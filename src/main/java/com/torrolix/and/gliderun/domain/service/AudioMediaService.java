/*
 * Bound service that owns the music playlist and its playback. It finds MP3 music through
 * MediaStore and keeps playlist entries in the database, with order values spaced by 100. It
 * builds a playback engine chosen in preferences and moves between entries on calls, broadcast
 * intents or track end. State changes go through notifyEntryChanged to the notification service,
 * the widget service and the TrackPointListeners. When the audio mode asks for it, tempo follows
 * the cadence divided by the track BPM. A second PcmPlayer plays metronome clicks.
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayList;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListMode;
import com.torrolix.and.gliderun.domain.entity.AudioMode;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.dialog.AudioMediaSortDialogFragment;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.audio.AudioPlayer;
import com.torrolix.and.util.audio.BpmDetector;
import com.torrolix.and.util.audio.engine.BpmCalculator;
import com.torrolix.and.util.audio.player.PcmPlayer;
import com.torrolix.and.util.audio.player.MetronomePlayer;
import com.torrolix.and.view.util.Toaster;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioMediaService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final String TAG = "AudioMediaService";
    private final IBinder binder = new LocalBinder();
    /**
     * Used as a concurrent set, with each listener as both key and value, so the notify loops can
     * iterate while listeners are added or removed without ConcurrentModificationException.
     */
    ConcurrentHashMap<TrackPointListener, TrackPointListener> listeners;
    /**
     * Entry being played or selected, read directly by the player callbacks; null means nothing is
     * selected.
     */
    public AudioMediaPlayListEntry currentEntry;
    private ServiceBinder<NotificationService> notificationService;
    private ServiceBinder<WidgetService> widgetService;
    private AudioMediaPlayList playList;
    private AudioMode mode;
    /**
     * Steps per minute from setCadence; 0 or less turns off tempo matching in updateTempo.
     */
    private int cadence;
    /**
     * Built on the serial executor from preferences, so it is null until the first build finishes;
     * several callers check for that.
     */
    private AudioPlayer player;
    /**
     * Metronome mixer used only by fade and cancelFade, created lazily by getMixer.
     */
    private PcmPlayer engine;
    /**
     * Last applied engine settings, compared in onSharedPreferenceChanged to decide whether the
     * player must be rebuilt.
     */
    private int bufferSize;
    private String engineName;
    private AudioMediaPlayListMode playListMode = AudioMediaPlayListMode.ORDERED;
    /**
     * Registered in onCreate for scanner-finished file broadcasts and unregistered in onDestroy;
     * receiving does nothing.
     */
    private BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * Admits one detectBpm batch at a time.
     */
    private AtomicBoolean bpmDetecting = new AtomicBoolean();
    private AudioMediaServiceReceiver playerReceiver;

    public final synchronized void addListener(TrackPointListener listener) {
        // ConcurrentHashMap.contains tests values, and here they equal the keys, so a listener
        // already present is not put again.
        if (!listeners.contains(listener)) {
            listeners.put(listener, listener);
        }
    }

    /**
     * Inserting renumbers every existing entry and places the new media right after the current
     * entry, or at the front when nothing is selected, then plays the first new one. Appending
     * adds the media after the end and only selects an entry, without starting playback. An empty
     * list changes nothing.
     */
    public final void insertEntries(List<AudioMedia> audioMediaList, boolean insert) {
        if (audioMediaList.isEmpty()) {
            return;
        }

        AudioMediaPlayList playList = getPlayList();
        AudioMediaPlayListEntry firstEntry = null;
        int order;
        if (insert) {
            // With nothing selected, existing entries start after a gap of 100 per new media, so
            // the new ones can take 0, 100, and so on at the front.
            order = currentEntry == null ? audioMediaList.size() * 100 : 0;
            for (AudioMediaPlayListEntry entry : playList.audioMediaPlayListEntries) {
                entry.order = order;
                DataAccess.getInstance().getAudioMediaPlayListEntryDao().createOrUpdate(entry);
                order += 100;
                // New media are created only right after the current entry has been renumbered, so
                // they follow it directly.
                if (currentEntry == null || !entry.equals(currentEntry)) {
                    continue;
                }
                // With entries A and B, current A, and three media inserted, A gets 0, the new
                // entries get 100, 200 and 300, and B gets 400.
                for (AudioMedia media : audioMediaList) {
                    AudioMediaPlayListEntry newEntry = new AudioMediaPlayListEntry(media, playList, order);
                    DataAccess.getInstance().getAudioMediaPlayListEntryDao().create(newEntry);
                    if (firstEntry == null) {
                        firstEntry = newEntry;
                    }
                    order += 100;
                }
            }
            // Fills the gap left at the front: with two existing entries and three new media, the
            // existing ones moved to 300 and 400 and the new ones get 0, 100 and 200.
            if (currentEntry == null) {
                order = 0;
                for (AudioMedia media : audioMediaList) {
                    AudioMediaPlayListEntry newEntry = new AudioMediaPlayListEntry(media, playList, order);
                    DataAccess.getInstance().getAudioMediaPlayListEntryDao().create(newEntry);
                    if (firstEntry == null) {
                        firstEntry = newEntry;
                    }
                    order += 100;
                }
            }
            // The collection is reloaded before playing so that navigation from the new entry sees
            // the new order.
            refreshPlayList();
            playEntry(firstEntry);
        } else {
            // Appended orders start at 100 times the entry count and rise by 100 per item.
            order = playList.audioMediaPlayListEntries.size() * 100;
            // With three entries present, two appended media get orders 300 and 400.
            for (AudioMedia media : audioMediaList) {
                AudioMediaPlayListEntry audioMediaPlayListEntry = new AudioMediaPlayListEntry(media, playList, order);
                DataAccess.getInstance().getAudioMediaPlayListEntryDao().create(audioMediaPlayListEntry);
                order += 100;
            }
            // The first entry is made current without playing. The wrapped iterable is closed in
            // finally, so its database cursor is released even when next throws.
            if (currentEntry == null && !playList.audioMediaPlayListEntries.isEmpty()) {
                CloseableWrappedIterable<AudioMediaPlayListEntry> iteratorC = playList.audioMediaPlayListEntries.getWrappedIterable();
                Iterator<AudioMediaPlayListEntry> iterator = iteratorC.iterator();
                try {
                    currentEntry = iterator.next();
                } finally {
                    try {
                        iteratorC.close();
                    } catch (SQLException e) {
                        Logs.logException(TAG, e);
                    }
                }
            }
            refreshPlayList();
            // Passes the current play state so the displays show the selection without implying a
            // change in playback.
            notifyEntryChanged(currentEntry, isPlaying());
        }
    }

    /**
     * External and internal volumes are queried separately, and the results are joined in that
     * order. For title, artist and album sorts, each volume is ordered on its own. Only PATH gets
     * one combined, case-insensitive sort at the end.
     */
    public final List<AudioMedia> findMedia(String filter, AudioMediaSortDialogFragment.SortField sortField) {
        ArrayList<AudioMedia> result = new ArrayList<AudioMedia>();
        ContentResolver resolver = getContentResolver();
        // Title order is used for TITLE and any field not named below.
        String sortOrder = "title ASC";
        switch (sortField) {
            case ARTIST:
                sortOrder = "artist ASC";
                break;
            case ALBUM:
                sortOrder = "album ASC";
                break;
            case PATH:
                // No SQL order is asked for here, because the combined path sort below replaces
                // it.
                sortOrder = null;
                break;
        }

        try {
            addMatchingFromCursor(filter, result, resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                    null,
                    sortOrder));
        } catch (SecurityException e) {
            // Without external storage permission the user gets a toast, and the internal volume
            // is still searched.
            Toaster.postToast(getString(R.string.audio_media_external_no_permission));
        }

        // A permission failure on the internal volume is ignored without a toast, keeping what the
        // external query added.
        try {
            addMatchingFromCursor(filter, result, resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                    null,
                    sortOrder));
        } catch (SecurityException e) {
        }

        if (AudioMediaSortDialogFragment.SortField.PATH.equals(sortField)) {
            Collections.sort(result, new Comparator<AudioMedia>() {
                @Override
                public final int compare(AudioMedia media1, AudioMedia media2) {
                    return media1.filePath.compareToIgnoreCase(media2.filePath);
                }
            });
        }
        return result;
    }

    /**
     * A null cursor is skipped. Rows pass only when their file path ends in .mp3 in any case. A
     * null query matches every row; otherwise it matches a case-insensitive substring of the
     * title, artist or album. Example: query "LOVE" matches the artist "Lovelace".
     */
    private static void addMatchingFromCursor(String query, List<AudioMedia> result, Cursor cursor) {
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    final String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    final String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    final String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    final int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                    if (data != null && data.toLowerCase().endsWith(".mp3") && (query == null ||
                            title != null && title.toLowerCase().contains(query.toLowerCase()) ||
                            artist != null && artist.toLowerCase().contains(query.toLowerCase()) ||
                            album != null && album.toLowerCase().contains(query.toLowerCase()))) {
                        try {
                            AudioMedia audioMedia = DataAccess.getInstance().findAudioMediaByFile(data);
                            // A row is stored only the first time its path is seen, and later
                            // searches reuse it; bpm 0 means unknown, which keeps updateTempo at
                            // 100 percent.
                            if (audioMedia == null) {
                                audioMedia = new AudioMedia();
                                audioMedia.bpm = 0;
                                audioMedia.title = title;
                                audioMedia.artist = artist;
                                audioMedia.album = album;
                                audioMedia.filePath = data;
                                audioMedia.duration = duration;
                                DataAccess.getInstance().database.getAudioMediaDao().create(audioMedia);
                            }
                            result.add(audioMedia);
                        } catch (Exception e) {
                            // media that cannot be looked up or stored is skipped
                        }
                    }
                }
            }
            // Closed after the loop; the null check above prevents a close on a failed query.
            cursor.close();
        }
    }

    public final void detectBpm(final List<AudioMedia> list) {
        // A second call while a batch is running only gets a toast. The flag is cleared once the
        // loop has started a detector for each media.
        if (bpmDetecting.compareAndSet(false, true)) {
            for (final AudioMedia media : list) {
                // Media that already have a BPM result are skipped, so a repeated call does no
                // work for them.
                if (!media.bpmCalculated) {
                    detectBpmForMedia(media, true, false, new BpmListener() {
                        @Override
                        public final void onBpmDetected(int bpm) {
                            // The result is persisted with bpmCalculated set, so the media is
                            // skipped next time even when the BPM is 0.
                            media.bpm = bpm;
                            media.bpmCalculated = true;
                            DataAccess.getInstance().database.getAudioMediaDao().update(media);
                            Toaster.postToast(getString(R.string.audio_media_bpm_detected, media.title, bpm));
                        }
                    });
                }
            }
            bpmDetecting.set(false);
        } else {
            Toaster.showToast(R.string.audio_media_bpm_processing);
        }

    }

    /**
     * BpmDetector runs first. Only when it reports 0 and calculate is true does BpmCalculator run,
     * with force passed on. Otherwise the detector's value, 0 included, goes straight to the
     * listener.
     */
    public final void detectBpmForMedia(final AudioMedia media, final boolean calculate, final boolean force, final BpmListener listener) {
        new BpmDetector(media) {
            @Override
            public final void onBpmDetected(int bpm) {
                if (bpm == 0 && calculate) {
                    new BpmCalculator(media, force) {
                        @Override
                        public final void onBpmDetected(int bpm) {
                            listener.onBpmDetected(bpm);
                        }
                    };
                } else {
                    listener.onBpmDetected(bpm);
                }
            }
        };
    }

    public final double getCurrentDuration() {
        // Returns 0 when nothing is selected.
        return currentEntry == null ? 0 : currentEntry.audioMedia.duration;
    }

    public final int getTempoPercentage() {
        // Reports 100, normal speed, while no player has been built.
        return player != null ? player.getSpeed() : 100;
    }

    public final boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Needs the binders created in onCreate. The displays receive a paused flag, the inverse of
     * playing. A null entry clears the notification and the widget, and listeners get
     * onPointFlagged with the same arguments either way.
     */
    public final void notifyEntryChanged(final AudioMediaPlayListEntry entry, final boolean playing) {
        NotificationService notificationService = this.notificationService.service;
        if (notificationService != null) {
            if (entry != null) {
                notificationService.startAudio(entry.audioMedia.title, !playing);
            } else {
                notificationService.stopAudio();
            }
        }
        WidgetService widgetService = this.widgetService.service;
        if (widgetService != null) {
            if (entry != null) {
                widgetService.showAudio(entry.audioMedia.title, !playing);
            } else {
                widgetService.clearAudio();
            }
        }
        for (TrackPointListener listener : listeners.values()) {
            listener.onPointFlagged(entry, playing);
        }
    }

    public final void notifyPointAdded(final AudioMediaPlayListEntry currentEntry) {
        for (final TrackPointListener listener : listeners.values()) {
            listener.onPointAdded(currentEntry);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        playerReceiver = new AudioMediaServiceReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torrolix.and.gliderun.Audio.previous");
        filter.addAction("com.torrolix.and.gliderun.Audio.pauseResume");
        filter.addAction("com.torrolix.and.gliderun.Audio.next");
        registerReceiver(playerReceiver, filter);

        SharedPreferences preferences = AppSettings.getPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);
        // A null key applies the settings once: this schedules the first player build and loads
        // mode but skips updateTempo. onPostExecute runs on the main thread after onCreate
        // returns, so the binders and listener map created below exist when it calls
        // notifyEntryChanged.
        onSharedPreferenceChanged(preferences, null);

        notificationService = new ServiceBinder<NotificationService>(NotificationService.class, this) {
            @Override
            public final void onServiceBound(NotificationService service) {
                super.onServiceBound(service);
                // A newly bound notification service starts with its audio display cleared.
                service.stopAudio();
            }

            @Override
            public final void onServiceUnbound(NotificationService service) {
            }
        };
        widgetService = new ServiceBinder<WidgetService>(WidgetService.class, this) {
            @Override
            public final void onServiceBound(WidgetService service) {
                super.onServiceBound(service);
            }

            @Override
            public final void onServiceUnbound(WidgetService service) {
            }
        };

        IntentFilter mediaScanFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Scanner-finished broadcasts carry a file URI, so the filter needs this scheme to match
        // them.
        mediaScanFilter.addDataScheme("file");
        registerReceiver(mediaScanReceiver, mediaScanFilter);

        listeners = new ConcurrentHashMap<TrackPointListener, TrackPointListener>();
    }

    public final AudioMediaPlayList getPlayList() {
        // Loaded from the database once and cached for the service's lifetime.
        if (playList == null) {
            playList = DataAccess.getInstance().getDefaultAudioMediaPlayList();
        }
        return playList;
    }

    /**
     * Synchronized so concurrent fade calls create a single mixer.
     */
    private synchronized PcmPlayer getMixer() {
        if (engine == null) {
            engine = new PcmPlayer();
            engine.channelConfig = 4;
        }
        return engine;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down in reverse of onCreate: receivers, binders and the preference listener, then
        // the player and the metronome mixer are stopped.
        unregisterReceiver(playerReceiver);

        notificationService.unbind(this);
        widgetService.unbind(this);

        AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        unregisterReceiver(mediaScanReceiver);
        if (player != null) {
            player.stop();
        }
        cancelFade();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        String currentEngineName = AppSettings.getString2("audio_media_engine", "internal_a");
        // Clamped to 1 to 65536: a stored 0 becomes 1, 100000 becomes 65536, and the default is
        // 8192.
        int currentBufferSize = Math.min(65536, Math.max(1, AppSettings.getInt2("audio_media_buffer_size", 8 * 1024)));

        // The player is rebuilt only when the engine name or buffer size changed, or on the first
        // call; other preference changes leave it running.
        if (engineName == null || !engineName.equals(currentEngineName) || currentBufferSize != bufferSize) {
            engineName = currentEngineName;
            bufferSize = currentBufferSize;

            // Runs on the serial executor, so rebuilds happen one after another; the new player
            // replaces the old one on the main thread, and the old player is stopped first. The
            // player can still be null right after onCreate returns. The
            // task reads the fields when it runs, so it uses the latest values.
            new AsyncTask<Void, Void, AudioPlayer>() {
                @Override
                protected final AudioPlayer doInBackground(Void... params) {
                    // "internal_a" selects the seekable engine with the buffer size, and any other
                    // name selects the PCM player, which ignores the buffer size.
                    if ("internal_a".equals(engineName)) {
                        return new AudioMediaPlaybackEngine(AudioMediaService.this, bufferSize);
                    } else {
                        return new AudioMediaPcmPlayer(AudioMediaService.this);
                    }
                }

                @Override
                protected final void onPostExecute(AudioPlayer newPlayer) {
                    if (player != null) {
                        player.stop();
                    }
                    player = newPlayer;
                    // Refreshes the displays from the new player's state; the current entry is not
                    // restarted on it.
                    notifyEntryChanged(currentEntry, isPlaying());
                }
            }.executeOnExecutor(AppUtils.serialExecutor);
        }

        // Read on every preference change; a stored name that is not an AudioMode constant makes
        // valueOf throw IllegalArgumentException.
        mode = AudioMode.valueOf(AppSettings.getString2("activity_audio_mode", AudioMode.NONE.toString()));

        // Tempo is recomputed only when the audio mode itself changed.
        if ("activity_audio_mode".equals(key)) {
            updateTempo();
        }
    }

    public final void pause() {
        // Requires a built player.
        player.pause();
        notifyEntryChanged(currentEntry, false);
    }

    public final void playEntry(AudioMediaPlayListEntry audioMediaPlayListEntry) {
        // lastPlayed is set on the in-memory entry only; nothing here writes it to the database.
        audioMediaPlayListEntry.lastPlayed = new Date();
        currentEntry = audioMediaPlayListEntry;
        final AudioMedia media = currentEntry.audioMedia;
        if (currentEntry != null && !media.bpmCalculated) {
            // Detection only (calculate false), so a 0 result is stored as calculated, and the
            // heavier calculation is left to detectBpm.
            detectBpmForMedia(media, false, false, new BpmListener() {
                @Override
                public final void onBpmDetected(int bpm) {
                    media.bpm = bpm;
                    media.bpmCalculated = true;
                    DataAccess.getInstance().database.getAudioMediaDao().update(media);

                    // Once the BPM is known, the running track's tempo is matched to the cadence.
                    updateTempo();
                }
            });
        }
        if (player != null) {
            player.play(audioMediaPlayListEntry.audioMedia);
        }
        // Applied at once; with an unknown BPM, or a player not yet reporting playing, this sets
        // 100 percent.
        updateTempo();
        notifyEntryChanged(currentEntry, true);
    }

    /**
     * Plays the first entry, or, for an empty playlist, stops the player and clears the selection;
     * the iterable is closed in finally.
     */
    private void playFirstOrStop() {
        AudioMediaPlayList playList = getPlayList();
        CloseableWrappedIterable<AudioMediaPlayListEntry> iteratorC = playList.audioMediaPlayListEntries.getWrappedIterable();
        Iterator<AudioMediaPlayListEntry> iterator = iteratorC.iterator();
        try {
            if (iterator.hasNext()) {
                playEntry(iterator.next());
            } else {
                if (player != null) {
                    player.stop();
                }
                currentEntry = null;
                notifyEntryChanged(currentEntry, false);
            }
        } finally {
            try {
                iteratorC.close();
            } catch (SQLException e) {
                Logs.logException(TAG, e);
            }
        }
    }

    public final void playNext() {
        // Scans for the current entry and plays the one after it. At the end, ORDERED_LOOP wraps
        // to the first entry, and other modes stop and clear the selection. Example: entries A, B,
        // C, current C, loop mode plays A. If the current entry is not found, nothing changes.
        if (currentEntry != null) {
            AudioMediaPlayList playList = getPlayList();
            CloseableWrappedIterable<AudioMediaPlayListEntry> iteratorC = playList.audioMediaPlayListEntries.getWrappedIterable();
            Iterator<AudioMediaPlayListEntry> iterator = iteratorC.iterator();
            try {
                while (iterator.hasNext()) {
                    AudioMediaPlayListEntry next = iterator.next();
                    if (next.equals(currentEntry)) {
                        if (iterator.hasNext()) {
                            playEntry(iterator.next());
                        } else {
                            if (AudioMediaPlayListMode.ORDERED_LOOP.equals(playListMode)) {
                                playFirstOrStop();
                            } else {
                                player.stop();
                                currentEntry = null;
                                notifyEntryChanged(currentEntry, false);
                            }
                        }
                        // Leaves the scan at once; finally still closes the iterable.
                        break;
                    }
                }
            } finally {
                try {
                    iteratorC.close();
                } catch (SQLException e) {
                    Logs.logException(TAG, e);
                }
            }
        } else {
            playFirstOrStop();
        }
    }

    public final void playPrevious() {
        // Remembers the entry before the current one as last and plays it. At the first entry in
        // loop mode, the same iterator runs on to the end to find the last entry. Example: A, B,
        // C, current A, plays C.
        if (currentEntry != null) {
            AudioMediaPlayList playList = getPlayList();

            CloseableWrappedIterable<AudioMediaPlayListEntry> iteratorC = playList.audioMediaPlayListEntries.getWrappedIterable();
            Iterator<AudioMediaPlayListEntry> iterator = iteratorC.iterator();
            AudioMediaPlayListEntry last = null;
            try {
                while (iterator.hasNext()) {
                    AudioMediaPlayListEntry next = iterator.next();
                    if (next.equals(currentEntry)) {
                        if (last != null) {
                            playEntry(last);
                        } else {
                            if (AudioMediaPlayListMode.ORDERED_LOOP.equals(playListMode)) {
                                AudioMediaPlayListEntry last2 = null;
                                while (iterator.hasNext()) {
                                    last2 = iterator.next();
                                }
                                // When the current entry is the only one, last2 stays null and
                                // playFirstOrStop restarts it.
                                if (last2 != null) {
                                    playEntry(last2);
                                } else {
                                    playFirstOrStop();
                                }
                            } else {
                                player.stop();
                                currentEntry = null;
                                notifyEntryChanged(currentEntry, false);
                            }
                        }
                        break;
                    }
                    last = next;
                }
            } finally {
                try {
                    iteratorC.close();
                } catch (SQLException e) {
                    Logs.logException(TAG, e);
                }
            }
        } else {
            playFirstOrStop();
        }
    }

    public final void refreshPlayList() {
        try {
            // Reloads the entry collection from the database; a failure is logged, and the old
            // contents stay.
            getPlayList().audioMediaPlayListEntries.refreshCollection();
        } catch (java.sql.SQLException e) {
            Logs.logException(TAG, e);
        }
    }

    public final synchronized void removeListener(TrackPointListener listener) {
        listeners.remove(listener);
    }

    /**
     * Deletes the selected entries and renumbers the kept ones 0, 100, 200. If the current entry
     * is deleted, playback stops and the next kept entry becomes current without playing. Example:
     * A, B, C, D, current B, removing B and C gives A 0 and D 100, with D current.
     */
    public final void removeEntries(List<AudioMediaPlayListEntry> selectedEntries) {
        AudioMediaPlayList playList = getPlayList();
        int order = 0;
        for (AudioMediaPlayListEntry entry : playList.audioMediaPlayListEntries) {
            if (selectedEntries.contains(entry)) {
                if (currentEntry != null && currentEntry.equals(entry)) {
                    player.stop();
                    currentEntry = null;

                }
                DataAccess.getInstance().getAudioMediaPlayListEntryDao().delete(entry);
            } else {
                entry.order = order;
                order += 100;
                DataAccess.getInstance().getAudioMediaPlayListEntryDao().update(entry);
                // This also picks the first kept entry when nothing was selected on entry.
                if (currentEntry == null) {
                    currentEntry = entry;
                }
            }
        }
        refreshPlayList();
        // Reached when the removed current entry was the last kept candidate; then the first
        // remaining entry is selected, or nothing when the list is empty.
        if (currentEntry == null) {
            if (playList.audioMediaPlayListEntries.size() > 0) {
                CloseableWrappedIterable<AudioMediaPlayListEntry> iteratorC = playList.audioMediaPlayListEntries.getWrappedIterable();
                Iterator<AudioMediaPlayListEntry> iterator = iteratorC.iterator();
                try {
                    currentEntry = iterator.next();
                } finally {
                    try {
                        iteratorC.close();
                    } catch (SQLException e) {
                        Logs.logException(TAG, e);
                    }
                }
            }
            notifyEntryChanged(currentEntry, false);
        } else {
            notifyEntryChanged(currentEntry, isPlaying());
        }
    }

    /**
     * Listeners are told playing even when no player exists to resume.
     */
    public final void resume() {
        if (player != null) {
            player.resume();
        }
        notifyEntryChanged(currentEntry, true);
    }

    public final void seek(long position) {
        // Ignored until a player is built.
        if (player != null) {
            player.seek(position);
        }
    }

    /**
     * Reads the speed back from the player after setting it, stores it on the current entry in
     * memory, and sends it to listeners with onPointInserted. Nothing happens without a player.
     */
    public final void setTempo(int tempo) {
        if (player != null) {
            player.setSpeed(tempo);
            int tempoPercent = getTempoPercentage();
            if (currentEntry != null) {
                currentEntry.tempoPercentage = tempoPercent;
            }
            AudioMediaPlayListEntry currentEntry = this.currentEntry;
            for (TrackPointListener listener : listeners.values()) {
                listener.onPointInserted(currentEntry, tempoPercent);
            }
        }
    }

    public final void fade(int bpm, boolean down) {
        // Any metronome still playing is stopped before a new one starts.
        boolean running = engine != null && engine.isPlaying();
        if (running) {
            cancelFade();
        }
        int on;
        int off;
        // Example: bpm 120 down gives on 120 and off 0. Up gives on 12 and off 48.
        if (down) {
            on = bpm;
            off = 0;
        } else {
            on = bpm / 10;
            off = bpm / 2 - on;
        }
        // Integer division leaves on at 0 for an upward fade below 10 bpm, or for a bpm of 0, and
        // then no metronome starts.
        if (on > 0) {
            PcmPlayer mixer = getMixer();
            MetronomePlayer source = new MetronomePlayer(bpm, on, off, mixer);
            mixer.play(source);
        }
    }

    public final void cancelFade() {
        if (engine != null) {
            engine.stop();
        }
    }

    public final void togglePlayPause() {
        // Playing pauses. With nothing selected, the first entry plays. A finished track replays
        // the current entry from the start, and anything else resumes.
        if (isPlaying()) {
            pause();
        } else {
            if (currentEntry == null) {
                playFirstOrStop();
            } else {
                if (isPlaying()) {
                    playEntry(currentEntry);
                } else if (player != null && player.isFinished()) {
                    playEntry(currentEntry);
                } else {
                    resume();
                }
            }
        }
    }

    public final void setCadence(int cadence) {
        // Stored, then applied at once through updateTempo.
        this.cadence = cadence;
        updateTempo();
    }

    /**
     * Only while playing, in cadence-matching mode, with a cadence and a known track BPM, is the
     * tempo cadence divided by BPM. Example: cadence 170 with 128 bpm gives 132.8, truncated to
     * 132. Every other case sets 100.
     */
    final void updateTempo() {
        if (isPlaying()) {
            if (cadence > 0 && AudioMode.ADJUST_TO_TARGET_CADENCE.equals(mode) && currentEntry != null) {
                int bpm = currentEntry.audioMedia.bpm;
                if (bpm > 0) {
                    setTempo((int) (100f * (cadence / (double) bpm)));
                    return;
                }
            }
            setTempo(100);
        } else {
            setTempo(100);
        }
    }

    /**
     * Receives one BPM result per detection, 0 when none was found.
     */
    public interface BpmListener {
        void onBpmDetected(int bpm);
    }

    /**
     * Hands the service instance to clients bound in the same process.
     */
    public final class LocalBinder extends Binder implements ServiceProvider {
        @Override
        public final Object getService() {
            return AudioMediaService.this;
        }
    }

    /**
     * Maps the three actions registered in onCreate to previous, toggle and next; any other action
     * is ignored.
     */
    public class AudioMediaServiceReceiver extends BroadcastReceiver {
        public AudioMediaServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrolix.and.gliderun.Audio.previous".equals(action)) {
                playPrevious();
            } else if ("com.torrolix.and.gliderun.Audio.pauseResume".equals(action)) {
                togglePlayPause();
            } else if ("com.torrolix.and.gliderun.Audio.next".equals(action)) {
                playNext();
            }
        }
    }
}
