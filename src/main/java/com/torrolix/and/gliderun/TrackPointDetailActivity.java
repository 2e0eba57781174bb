/*
 * Single-page screen that hosts the track point detail fragment.
 */
package com.torrolix.and.gliderun;

import com.torrolix.and.gliderun.view.fragment.TrackPointDetailFragment;

/**
 * Shows one track point, identified by the value under "com.torrolix.and.gliderun.track_point_id".
 */
public class TrackPointDetailActivity extends AbstractTopActivity {

    private static final String TAG = "TrackPointDetailActivity";



    @Override
    public final String getArgumentKey() {
        // Unlike the sensor screens, this screen reads its id under the track_point_id key, so
        // callers must put the id under this name.
        return "com.torrolix.and.gliderun.track_point_id";
    }

    @Override
    public final String getFragmentClassName() {
        return TrackPointDetailFragment.class.getName();
    }
}
