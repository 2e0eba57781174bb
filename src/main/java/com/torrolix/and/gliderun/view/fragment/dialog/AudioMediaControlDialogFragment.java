/*
 * Shows a playback-control dialog for the audio media service, with transport buttons, track
 * details, a tempo slider, a position slider and the session's target cadence. onResume creates
 * binders for the audio and track services, and each binder calls refreshControls when it binds;
 * onPause unbinds both. While bound, the fragment is a listener of the audio service, whose
 * callbacks post view updates to the main looper. User input flows the other way: button clicks
 * and slider drags call into the bound service, and the tracking flag stops incoming position
 * updates from overriding a drag.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.AlertSettings;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.gliderun.domain.entity.AudioMode;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.AudioMediaService;
import com.torrolix.and.gliderun.domain.service.TrackPointListener;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.bpm.BpmFindDialog;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

public class AudioMediaControlDialogFragment extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TrackPointListener {
   public static final String TAG = AudioMediaControlDialogFragment.class.getSimpleName();
   private ImageButton nextButton;
   private FloatingActionButton playPauseButton;
   private ImageButton previousButton;
   private TextView titleView;
   private TextView albumView;
   private TextView artistView;
   private TextView bpmView;
   private SeekBar tempoSeekBar;
   SeekBar progressBar;
   private TextView tempoValueView;
   TextView currentTimeView;
   TextView totalTimeView;
   private TextView targetCadenceView;
   private ServiceBinder<AudioMediaService> audioMediaConnection;
   private ServiceBinder<TrackService> trackConnection;
   private View tempoButton;
   private View currentDataView;
   /**
    * True between onStartTrackingTouch and onStopTrackingTouch on either slider; tempo changes are
    * only sent during a drag, and position updates leave the progress bar alone during one.
    */
   private boolean tracking;
   /**
    * Counts position callbacks still to be ignored after a seek; onPointAdded decrements it on
    * every call.
    */
   private int skipUpdates;
   /**
    * Last tempo sent to the service, so a drag that lands on the same rounded tempo sends nothing
    * again.
    */
   private int lastTempo;

   @Override
   public void onCleared() {

   }

   @Override
   public void onPointFlagged(final AudioMediaPlayListEntry track, final boolean play) {
      // Posted to the main looper so showTrack touches views on the UI thread whatever thread
      // calls this.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            showTrack(track, play);
         }
      });
   }

   @Override
   public void onPointAdded(final AudioMediaPlayListEntry track) {
      long totalMsec = track.getTotalMsec();
      long currentMsec = track.currentMsec;
      // Maps playback time onto the bar's range, e.g. 30000 of 120000 ms with max 1000 gives 250.
      long progress = (int) Math.round(1d * currentMsec * progressBar.getMax() / totalMsec);

      // The decrement always runs because it is the left operand. After a seek sets skipUpdates to
      // 1, the first call sees 1 and is skipped, leaving 0; the next sees 0 and updates. An update
      // is also skipped when the bar already shows this value.
      if ((skipUpdates-- <= 0) && (progressBar.getProgress() != progress)) {
         Handler mainHandler = new Handler(Looper.getMainLooper());
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               ViewUtils.setValue(currentTimeView, TimeFormat.formatClock(currentMsec, true));
               ViewUtils.setValue(totalTimeView, TimeFormat.formatClock(totalMsec, true));
               // The time labels still update during a drag, but the thumb is left where the user
               // holds it.
               if (!tracking) {
                  progressBar.setProgress((int) progress);
               }
            }
         });
      }
   }

   @Override
   public void onPointInserted(final AudioMediaPlayListEntry track, int tempoPercentage) {
      updateTempoDisplay(track, tempoPercentage, true);
   }

   @Override
   @SuppressLint("SetTextI18n")
   public void onClick(View view) {
      // onClick can fire before onResume has created the binder or before the service is bound;
      // both cases are ignored.
      if (audioMediaConnection == null) {
         return;
      }
      AudioMediaService audioMediaService = audioMediaConnection.service;
      if (audioMediaService == null) {
         return;
      }

      if (view.equals(playPauseButton)) {
         audioMediaService.togglePlayPause();
      } else if (view.equals(nextButton)) {
         audioMediaService.playNext();
      } else if (view.equals(previousButton)) {
         audioMediaService.playPrevious();
      } else if (view.equals(currentDataView)) {
         if (getActivity() instanceof NavigationHost) {
            NavigationHost navigationHost = (NavigationHost) getActivity();
            navigationHost.navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_AUDIO_MEDIA_CONTROL"), false, null);
            dismiss();
         }
      } else if (tempoValueView.equals(view) || tempoButton.equals(view)) {
         final AudioMediaPlayListEntry entry = audioMediaService.currentEntry;
         if (entry != null) {
            // The anonymous BpmFindDialog subclass receives the chosen BPM, stores it on the media
            // entity, saves it through the DAO and refreshes the tempo label.
            new BpmFindDialog(entry.audioMedia, entry.audioMedia.bpm, audioMediaService, getActivity()){
               @Override
               public void onBpmSelected(int bpm) {
                  entry.audioMedia.bpm = bpm;
                  DataAccess.getInstance().database.getAudioMediaDao().update(entry.audioMedia);
                  tempoValueView.setText((entry != null ? entry.getCurrentBPMString() : "") + " " + entry.tempoPercentage + "%");
               }
            };
         }
      }
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      @SuppressLint("InflateParams") View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_audio_media_control_dialog, null);

      titleView = rootView.findViewById(R.id.audio_media_title);
      artistView = rootView.findViewById(R.id.audio_media_artist);
      albumView = rootView.findViewById(R.id.audio_media_album);
      bpmView = rootView.findViewById(R.id.audio_media_bpm);
      totalTimeView = rootView.findViewById(R.id.audio_media_duration_total);
      currentTimeView = rootView.findViewById(R.id.audio_media_duration_current);
      tempoSeekBar = rootView.findViewById(R.id.audio_media_control_tempo);
      tempoValueView = rootView.findViewById(R.id.audio_media_control_tempo_value);
      tempoButton= rootView.findViewById(R.id.audio_media_control_tempo_change);
      progressBar = rootView.findViewById(R.id.audio_media_control_progress);
      playPauseButton = rootView.findViewById(R.id.audio_media_control_playpause);
      nextButton = rootView.findViewById(R.id.audio_media_control_next);
      previousButton = rootView.findViewById(R.id.audio_media_control_previous);
      currentDataView= rootView.findViewById(R.id.audio_media_data_current);
      targetCadenceView = rootView.findViewById(R.id.session_cadence_target);

      CompoundButton metronomeEnabled = rootView.findViewById(R.id.audio_media_metronome_enabled);
      // The metronome switch is tied to its preference key, starting unchecked when no value is
      // stored.
      AppSettings.bindBooleanPreference(metronomeEnabled, "audio_media_metronome_enabled", false);

      CompoundButton audioModeEnabled = rootView.findViewById(R.id.audio_media_control_mode);
      // The mode switch stores one of two AudioMode strings under the audio mode key, with
      // ADJUST_TO_TARGET_CADENCE given first and NONE second.
      AppSettings.bindStringPreference(audioModeEnabled, "activity_audio_mode", AudioMode.ADJUST_TO_TARGET_CADENCE.toString(), AudioMode.NONE.toString());
      
      playPauseButton.setOnClickListener(this);
      nextButton.setOnClickListener(this);
      previousButton.setOnClickListener(this);
      tempoValueView.setOnClickListener(this);
      tempoButton.setOnClickListener(this);
      currentDataView.setOnClickListener(this);
      tempoSeekBar.setOnSeekBarChangeListener(this);
      progressBar.setOnSeekBarChangeListener(this);

      // Builds the dialog around the inflated view with no buttons of its own; every action goes
      // through the listeners set above.
      return new AlertDialog.Builder(getActivity()).setView(rootView).create();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }


   @Override
   public void onPause() {
      super.onPause();

      // Unbinding the audio service runs onServiceUnbound, which removes this fragment as a
      // listener.
      audioMediaConnection.unbind(getActivity());
      trackConnection.unbind(getActivity());
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Programmatic setProgress calls from updateTempoDisplay and onPointAdded happen while
      // tracking is false, so only user drags reach the service.
      if (!tracking) {
         return;
      }
      if (!seekBar.isEnabled()) {
         return;
      }
      if (audioMediaConnection == null) {
         return;
      }
      AudioMediaService audioMediaService = audioMediaConnection.service;
      if (audioMediaService == null) {
         return;
      }
      if (tempoSeekBar.equals(seekBar)) {
         // Maps the slider linearly onto 50 to 200 percent, e.g. progress 75 of max 150 gives 50 +
         // 75 = 125.
         int newTempo = (int) (50L + Math.round(150D * progress / seekBar.getMax()));
         if (Math.abs(lastTempo - newTempo) > 0) {
            lastTempo = newTempo;
            audioMediaService.setTempo(newTempo);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // New binders are created on each resume because onPause unbinds the previous ones.
      // onStopTrackingTouch and refreshControls read audioMediaConnection without a null check, so
      // they rely on this having run.
      audioMediaConnection = new ServiceBinder<AudioMediaService>(AudioMediaService.class, getActivity()) {
         @Override
         public void onServiceUnbound(AudioMediaService audioMediaService) {
            super.onServiceUnbound(audioMediaService);
            audioMediaService.removeListener(AudioMediaControlDialogFragment.this);
         }

         @Override
         public void onServiceBound(AudioMediaService audioMediaService) {
            // Controls are refreshed before the listener is added, so the dialog shows current
            // state before callbacks start.
            refreshControls();
            audioMediaService.addListener(AudioMediaControlDialogFragment.this);
         }
      };

      // The track service is only needed to decide whether refreshControls shows the target
      // cadence.
      trackConnection = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
         @Override
         public void onServiceBound(TrackService trackService) {
            refreshControls();
         }
      };
   }


   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
      tracking = true;
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
      tracking = false;

      AudioMediaService audioMediaService = audioMediaConnection.service;
      if ((progressBar.equals(seekBar) && (audioMediaService != null))) {// Track seek
         // Converts the released thumb into a seek position in the units of getCurrentDuration,
         // e.g. 500 of 1000 over 200000 gives 100000.
         long progress = (int) Math.round((double) seekBar.getProgress() * audioMediaService.getCurrentDuration() / seekBar.getMax());
         audioMediaService.seek(progress);
         // Ignores the next position callback, which may still report the position from before the
         // seek.
         skipUpdates = 1;
      }
   }

   @SuppressLint("SetTextI18n")
   public void showTrack(AudioMediaPlayListEntry audioMediaPlayListEntry, boolean playing) {
      if (audioMediaPlayListEntry != null) {
         ViewUtils.setValue(titleView, audioMediaPlayListEntry.audioMedia.title);
         ViewUtils.setValue(artistView, audioMediaPlayListEntry.audioMedia.artist);
         ViewUtils.setValue(albumView, audioMediaPlayListEntry.audioMedia.album);
         int bpm = audioMediaPlayListEntry.audioMedia.bpm;
         String bpmValue = bpm + " BPM";
         // Shows the adjusted BPM only when the tempo is not 100 percent, e.g. 120 BPM at 110
         // becomes "120 BPM [132]".
         if (audioMediaPlayListEntry.tempoPercentage != 100) {
            bpmValue += " [" + (int) (bpm * audioMediaPlayListEntry.tempoPercentage / 100D) + "]";
         }
         ViewUtils.setValue(bpmView, bpmValue);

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
      // With no current entry both sliders are disabled, and onProgressChanged ignores disabled
      // bars.
      ViewUtils.setViewEnabled(tempoSeekBar, audioMediaPlayListEntry != null);
      ViewUtils.setViewEnabled(progressBar, audioMediaPlayListEntry != null);
   }

   /**
    * Runs from both binders' onServiceBound, so it must handle either service still being unbound.
    * Buttons follow the audio service's presence, and the cadence label shows dashes unless the
    * track service is bound and a positive target cadence is configured.
    */
   public void refreshControls() {
      AudioMediaService audioMediaService = audioMediaConnection.service;

      ViewUtils.setFabEnabled(playPauseButton, audioMediaService != null);
      ViewUtils.setImageButtonEnabled(nextButton, audioMediaService != null);
      ViewUtils.setImageButtonEnabled(previousButton, audioMediaService != null);

      if (audioMediaService != null) {
         AudioMediaPlayListEntry audioMediaPlayListEntry = audioMediaService.currentEntry;

         showTrack(audioMediaPlayListEntry, audioMediaService.isPlaying());
         updateTempoDisplay(audioMediaPlayListEntry, audioMediaService.getTempoPercentage(), true);
      }
      TrackService trackService = trackConnection.service;
      if (trackService != null) {
         AlertSettings alertSettings = AppSettings.getSessionAlertConfiguration();
         if (alertSettings.targetCadence > 0) {
            targetCadenceView.setText(String.valueOf(alertSettings.targetCadence));
         } else {
            targetCadenceView.setText(R.string.general_dashes);
         }
      } else {
         targetCadenceView.setText(R.string.general_dashes);
      }

   }

   @SuppressLint("SetTextI18n")
   private void updateTempoDisplay(final AudioMediaPlayListEntry audioMediaPlayListEntry, final int tempoPercentage, boolean postInUIThread) {
      // Inverse of the mapping in onProgressChanged, e.g. 125 percent with max 150 gives (125 −
      // 50) × 150 / 150 = 75.
      final int progress = (tempoPercentage - 50) * tempoSeekBar.getMax() / 150;
      // When postInUIThread is true the update is always posted; when false it is posted only if
      // the slider position would change.
      if (postInUIThread || (tempoSeekBar.getProgress() != progress)) {
         Handler mainHandler = new Handler(Looper.getMainLooper());
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               tempoValueView.setText((audioMediaPlayListEntry != null ? audioMediaPlayListEntry.getCurrentBPMString() : "")+ " " + tempoPercentage + "%");
               tempoSeekBar.setProgress(progress);
            }
         });
      }
   }
}
