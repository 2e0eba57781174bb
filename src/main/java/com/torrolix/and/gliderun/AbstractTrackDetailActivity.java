package com.torrolix.and.gliderun;

/**
 * The tabbed detail screen of one track (a session or a route), whose Integer id arrives under
 * "com.torrolix.and.gliderun.id".
 */
public abstract class AbstractTrackDetailActivity extends AbstractTopTabbedActivity {

    @Override
    public final String getArgumentKey() {
        return "com.torrolix.and.gliderun.id";
    }
}
