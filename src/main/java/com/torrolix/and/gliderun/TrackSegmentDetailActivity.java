/*
 * Shows the points of one track segment in a list with a detail pane, and lets the user discard
 * that segment. A session service binding is created in onResume and released in onPause. The
 * discard action reads the service from that binding, deletes the segment and asks the service to
 * invalidate statistics for the segment's start date, then closes the screen.
 */
package com.torrolix.and.gliderun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.Updatable;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.view.fragment.TrackPointDetailFragment;
import com.torrolix.and.gliderun.view.fragment.TrackPointsListFragment;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

public class TrackSegmentDetailActivity extends AbstractTopActivity {
  /**
   * Prefix of the detail fragment's tag, so that showDetailFragment finds the fragment it added on
   * an earlier call.
   */
  static final  String         trackSegmentDetailTag = "TrackSegmentDetailActivity";
  /**
   * Replaced on each onResume and unbound in onPause; its service field is read only when
   * discarding and can still be null then.
   */
  public        ServiceBinder<SessionService> sessionBinding;

  @Override
  public final void loadFragment(Bundle savedInstanceState) {
    super.loadFragment(savedInstanceState);

    // The point detail fragment goes into the detail container after the superclass load step.
    addFragment(TrackPointDetailFragment.class.getName(), R.id.container_detail, savedInstanceState);
  }

  //Menu: =======================================================================================
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_discard) {
      // Same key that getArgumentKey returns; held in a final local so the dialog's click handler
      // can use it later.
      final int segmentId = (Integer) getValue("com.torrolix.and.gliderun.track_segment_id");

      new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.session_remove_confirm_title)
        .setMessage(R.string.session_remove_confirm_message)
        .setPositiveButton(R.string.general_discard, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            SessionService service = sessionBinding.service;
            if (service != null) {

              // Looked up before deleting because its dateStart is needed for the stats call
              // afterwards; an id with no segment deletes nothing.
              TrackSegment segment = DataAccess.getInstance().getTrackSegmentById(segmentId);
              if (segment != null) {
                DataAccess.getInstance().deletePeriodById(segmentId);
                // All four flags are set when stats are invalidated for the removed segment's
                // start date.
                service.invalidateStats(segment.dateStart, true, true, true, true);
              }
            }
            dialog.dismiss();

            // The screen closes even when the service was not bound or no segment was found, and
            // in those cases nothing is deleted.
            finish();
          }
        })
        .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .setCancelable(true)
        .show();

      // Consumes the discard item so that the superclass never handles it.
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_track_segment_details, menu);
    // Discard stays disabled unless the stats_edit_enabled setting is true; a missing setting
    // counts as false.
    ViewUtils.setMenuItemEnabled(menu.findItem(R.id.action_discard), AppSettings.getBoolean2("stats_edit_enabled", false));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final void showDetailFragment() {
    super.showDetailFragment();

    FragmentManager      fm = getSupportFragmentManager();
    FragmentTransaction  ft = fm.beginTransaction();
    // Tag is the activity tag plus the class's toString, e.g. "TrackSegmentDetailActivityclass
    // com.torrolix.and.gliderun.view.fragment.TrackPointDetailFragment".
    String fragmentTag = trackSegmentDetailTag + String.valueOf(TrackPointDetailFragment.class);
    Fragment fragment = fm.findFragmentByTag(fragmentTag);
    // The first call adds a new instance under the tag, and later calls reuse that instance.
    if (fragment == null) {
      ft.add(R.id.container_detail, Fragment.instantiate(this, TrackPointDetailFragment.class.getName(), null), fragmentTag);
    } else {
      if (fragment instanceof Updatable) {
        ((Updatable) fragment).update();
      } else {
        // Detaching and reattaching in one transaction rebuilds the view of a fragment that cannot
        // refresh itself.
        ft.detach(fragment);
        ft.attach(fragment);
      }
    }
    ft.commit();
  }

  @Override
  public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.track_segment_id";
  } 
  
  @Override
  public final String getFragmentClassName() {
    return TrackPointsListFragment.class.getName();
  }

  @Override
  public final int getLayoutId() {
    return R.layout.activity_top_list_detail;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the binder made in onResume, which the lifecycle runs before onPause, so the
    // field is set here.
    sessionBinding.unbind(this);
  }
  
  @Override
  public void onResume() {
    super.onResume();

    // A new binder is made on every resume. onServiceBound does nothing because the service is read from
    // sessionBinding.service when needed.
    sessionBinding = new ServiceBinder<SessionService>(SessionService.class, this) {

      @Override
      public final void onServiceBound(SessionService ms) {
      }
    };
  }
}
