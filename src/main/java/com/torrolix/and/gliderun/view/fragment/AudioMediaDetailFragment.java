/*
 * Shows one stored audio track's title, artist, album, duration and beats-per-minute value, and
 * lets the user edit or estimate the BPM before it is saved back. onResume reads the track id from
 * the hosting activity and creates a binder for the audio service. When onServiceBound is called,
 * the record is loaded through the DAO and copied into the views. onClick seeds a BPM-finding
 * dialog with the field's current value, and its selection is written back into the field. onPause
 * writes the field into the record and unbinds, so onResume must run before onPause or onClick,
 * because both read serviceConnection.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.AudioMediaService;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.bpm.BpmFindDialog;
import com.torrolix.and.view.util.NumberPickerFragment;
import com.torrolix.and.view.util.NumberPickerSpec;
import com.torrolix.and.view.util.ViewUtils;

public class AudioMediaDetailFragment extends Fragment implements View.OnClickListener {
    private static final String       TAG               = "AudioMediaDetailFragment";
    ServiceBinder<AudioMediaService>  serviceConnection;
    /**
     * Stays -1 until onResume replaces it with the id stored by the activity.
     */
    int                               mediaId           = -1;
    TextView                          titleView;
    TextView                          artistView;
    TextView                          albumView;
    TextView                          durationView;
    EditText                          bpmEdit;
    private Button                    guessButton;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_audio_media_detail, container, false);

        titleView = (TextView) rootView.findViewById(R.id.audio_media_title);
        artistView = (TextView) rootView.findViewById(R.id.audio_media_artist);
        albumView = (TextView) rootView.findViewById(R.id.audio_media_album);
        durationView = (TextView) rootView.findViewById(R.id.audio_media_duration);
        bpmEdit = (EditText) rootView.findViewById(R.id.audio_media_bpm);
        guessButton = (Button) rootView.findViewById(R.id.audio_media_bpm_guess);
        guessButton.setOnClickListener(this);

        // The picker shows the localized BPM label after a space as its suffix and allows values
        // up to 220.
        NumberPickerFragment.attach(bpmEdit, new NumberPickerSpec() {
            @Override
            public final String primarySuffix() {
                return " " + getResources().getString(R.string.audio_media_bpm);
            }

            @Override
            public final int primaryMax() {
                return 220;
            }
        }, false, getActivity(), null);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The record is written only while the service is bound; if the binding never completed,
        // edits in the field are not saved.
        AudioMediaService _audioMediaService = serviceConnection.service;
        if (_audioMediaService != null) {
            AudioMedia _audioMedia = DataAccess.getInstance().database.getAudioMediaDao().queryForId(mediaId);
            try {
                // The flag is set before parsing, so it stays true even when parsing fails and bpm
                // falls back to 0; for example, text such as "???" makes Integer.valueOf throw and
                // stores 0.
                _audioMedia.bpmCalculated = true;
                _audioMedia.bpm = Integer.valueOf(ViewUtils.getViewValue(bpmEdit, String.valueOf("???")));
            } catch (NumberFormatException e) {
                _audioMedia.bpm = 0;
            }
            DataAccess.getInstance().database.getAudioMediaDao().update(_audioMedia);
        }
        // Runs whether or not the service was bound, ending the binder created in onResume.
        serviceConnection.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hosting activity must implement PropertyStore, or this cast throws
        // ClassCastException.
        PropertyStore store = ((PropertyStore) getActivity());
        // The stored value must be an Integer; a missing value unboxes from null and throws
        // NullPointerException.
        mediaId = (Integer) store.getValue("com.torrolix.and.gliderun.audio_media_id");

        // A new binder is created on every resume, because the previous one was unbound in
        // onPause.
        serviceConnection = new ServiceBinder<AudioMediaService>(AudioMediaService.class, getActivity()) {
            @Override
            public final void onServiceBound(AudioMediaService service) {
                // The callback can arrive after the fragment has left its activity, and then its
                // views must not be updated.
                if (!AudioMediaDetailFragment.this.isAdded()) {
                    return; // Skip no - ui invocation
                }
                if (serviceConnection.service != null) {
                    // Reloads by mediaId, so the views show the saved record rather than unsaved
                    // field text.
                    AudioMedia _audioMedia = DataAccess.getInstance().database.getAudioMediaDao().queryForId(mediaId);
                    ViewUtils.setValue(titleView, _audioMedia.title);
                    ViewUtils.setValue(artistView, _audioMedia.artist);
                    ViewUtils.setValue(albumView, _audioMedia.album);
                    ViewUtils.setValue(durationView, TimeFormat.formatClock(_audioMedia.duration, true));
                    ViewUtils.setValue(bpmEdit, String.valueOf(_audioMedia.bpm));
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(final View view) {
        // guessButton is the only view this fragment registers, but the check keeps other views
        // from opening the dialog.
        if (view.equals(guessButton)) {
            final AudioMediaService _audioMediaService = serviceConnection.service;
            if (_audioMediaService != null) {
                AudioMedia _audioMedia = DataAccess.getInstance().database.getAudioMediaDao().queryForId(mediaId);
                if (_audioMedia != null) {
                    int _bpm;
                    try {
                        // Parsed the same way as in onPause, so empty or non-numeric text starts
                        // the dialog at 0.
                        _bpm = Integer.valueOf(ViewUtils.getViewValue(bpmEdit, String.valueOf("???")));
                    } catch (NumberFormatException e) {
                        _bpm = 0;
                    }
                    // The dialog receives the track, the starting BPM and the bound service; a
                    // chosen value only changes the field and is persisted by the next onPause.
                    new BpmFindDialog(_audioMedia, _bpm,
                        _audioMediaService, getActivity()) {
                        @Override
                        public final void onBpmSelected(final int bpm) {
                            ViewUtils.setValue(bpmEdit, String.valueOf(bpm));
                        }
                    };
                }
            }
        }
    }
}
