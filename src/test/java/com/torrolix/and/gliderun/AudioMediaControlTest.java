package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.AudioMediaControlFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.AudioMediaControlDialogFragment;
import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The music player's tempo bar, on the drawer's music screen and in the dashboard's player
 * dialog, with a song of the playlist playing: the label shows the tempo that the player plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioMediaControlTest.ShadowPlaybackParams.class)
public class AudioMediaControlTest {

    /** A MediaPlayer keeps the playback parameters it is given; Robolectric's answers none. */
    @Implements(MediaPlayer.class)
    public static class ShadowPlaybackParams extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag of the bar to the given position, as the bar reports it to its listener. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    @Test
    public void theTempoLabelShowsTheTempoPlayedAfterADrag() throws Exception {
        AudioMedia song = new AudioMedia();
        song.title = "Morning song";
        song.filePath = "/music/morning.mp3";
        song.duration = 180000;
        song.bpm = 120;
        song.bpmCalculated = true;
        MainActivity activity = playOnTheMusicScreen(song);
        View screen = fragment(activity, AudioMediaControlFragment.class).getView();

        // The drawer's music screen: the bar dragged to 50 of 100.
        drag((SeekBar) screen.findViewById(R.id.audio_media_control_tempo), 50);
        TextView label = (TextView) screen.findViewById(R.id.audio_media_control_tempo_value);
        assertEquals("150 BPM 125%", label.getText().toString());

        // The dashboard's player dialog: its bar dragged to 0, the slowest tempo.
        Dialog dialog = openPlayerDialog(activity);
        drag((SeekBar) dialog.findViewById(R.id.audio_media_control_tempo), 0);
        assertEquals("60 BPM 50%", ((TextView) dialog.findViewById(R.id.audio_media_control_tempo_value)).getText().toString());
    }

    /** The position bar dragged to its middle while the song plays on, its position reported. */
    private static void dragWhilePlaying(SeekBar bar) {
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        listener.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theSongGoesOnWhereThePositionBarIsLetGo() throws Exception {
        AudioMedia song = new AudioMedia();
        song.title = "Morning song";
        song.filePath = "/music/morning.mp3";
        song.duration = 180000;
        MainActivity activity = playOnTheMusicScreen(song);
        View screen = fragment(activity, AudioMediaControlFragment.class).getView();

        // The drawer's music screen: its position bar dragged to the middle.
        SeekBar bar = (SeekBar) screen.findViewById(R.id.audio_media_control_progress);
        dragWhilePlaying(bar);
        assertTrue("at " + bar.getProgress() + " of " + bar.getMax(), bar.getProgress() >= bar.getMax() / 2);

        // The dashboard's player dialog: the song back at its start, the bar dragged to the middle.
        Dialog dialog = openPlayerDialog(activity);
        bar = (SeekBar) dialog.findViewById(R.id.audio_media_control_progress);
        drag(bar, 0);
        dragWhilePlaying(bar);
        assertTrue("at " + bar.getProgress() + " of " + bar.getMax(), bar.getProgress() >= bar.getMax() / 2);
    }

    /** The song stored in the default playlist, the app started, and the song tapped on the drawer's music screen. */
    private static MainActivity playOnTheMusicScreen(AudioMedia song) throws Exception {
        DataAccess data = DataAccess.getInstance();
        data.database.getAudioMediaDao().create(song);
        data.getAudioMediaPlayListEntryDao().create(new AudioMediaPlayListEntry(song, data.getDefaultAudioMediaPlayList(), 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.filePath), new ShadowMediaPlayer.MediaInfo(song.duration, 0));
        // The preference's MediaPlayer engine: Robolectric plays no MP3 through the default one.
        AppSettings.putString("audio_media_engine", "internal_a");
        AndroidHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        openDrawerItem(activity, "NAV_ITEM_PREFIX_AUDIO_MEDIA");
        ListView playlist = (ListView) fragment(activity, AudioMediaControlFragment.class).getView().findViewById(R.id.audio_media_playlist);
        SimulatedBand.waitFor("the playlist", () -> playlist.getAdapter() != null && playlist.getAdapter().getCount() == 1);
        playlist.performItemClick(null, 0, 0);
        idle();
        return activity;
    }

    /** The dashboard's player dialog, opened from its menu. */
    private static Dialog openPlayerDialog(MainActivity activity) {
        openDrawerItem(activity, "NAV_ITEM_PREFIX_TRACKING");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
        shadowOf(activity).clickMenuItem(R.id.action_audio_media_control);
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AudioMediaControlDialogFragment.TAG)).getDialog();
    }

    private static void openDrawerItem(MainActivity activity, String name) {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
            if (name.equals(((NavItem) drawer.getAdapter().getItem(position)).name)) {
                drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            }
        }
        idle();
    }

    private static Fragment fragment(MainActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }
}
