/*
 * Shows the track segment list fragment and reads its argument under the generic id key; all other
 * behaviour comes from AbstractTopActivity.
 */
package com.torrolix.and.gliderun;

import com.torrolix.and.gliderun.view.fragment.TrackSegmentListFragment;

public class TrackSegmentListActivity extends AbstractTopActivity {
  private static final String trackSegmentListTag = "TrackSegmentListActivity";

  @Override
  public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.id";
  }

  @Override
  public final String getFragmentClassName() {
    return TrackSegmentListFragment.class.getName();
  }
}
