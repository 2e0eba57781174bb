/*
 * Hosts the goal edit fragment under the goal title with the full edit menu, and reads its
 * argument under the user profile target id key.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.UserProfileTargetEditFragment;

public class UserProfileTargetEditActivity extends AbstractTopActivity {
  private static final String userProfileTargetEditTag = "UserProfileTargetEditActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.general_goal);
  }
  // Menu: =============================================================
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_generic_edit_full, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final String getFragmentClassName() {
    return UserProfileTargetEditFragment.class.getName();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Discard and save both close the screen, and this handler saves nothing itself; every item
    // still goes to the superclass, whose result is returned.
    switch (item.getItemId()) {
      case R.id.action_discard:
        finish();
        break;
      case R.id.action_save:
        finish();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);

  }
  @Override
  public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.user_profile_target_id";
  }

}
