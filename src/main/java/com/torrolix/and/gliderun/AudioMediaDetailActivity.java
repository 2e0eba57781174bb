package com.torrolix.and.gliderun;

import com.torrolix.and.gliderun.view.fragment.AudioMediaDetailFragment;

/**
 * This activity is mostly just a 'shell' activity containing nothing more than a
 * {@link AudioMediaDetailFragment} .
 */
public class AudioMediaDetailActivity extends AbstractTopActivity {
  private static final String TAG = "AudioMediaDetailActivity";

  @Override public final String getFragmentClassName() {
    return AudioMediaDetailFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    // Intents that open this screen must carry the audio media id under this key.
    return "com.torrolix.and.gliderun.audio_media_id";
  }
}
