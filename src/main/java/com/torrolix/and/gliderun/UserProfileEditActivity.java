/*
 * Hosts the user profile edit fragment under the personal title with the generic edit menu, and
 * supplies no argument key.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.UserProfileEditFragment;

public class UserProfileEditActivity extends AbstractTopActivity {
  private static final String userProfileEditTag = "UserProfileEditActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.personal_title);
  }

  // Menu: =============================================================
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_generic_edit, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final String getFragmentClassName() {
    return UserProfileEditFragment.class.getName();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Save closes the screen and discard leaves it open; every item, handled here or not, still
    // goes to the superclass, whose result is returned.
    switch (item.getItemId()) {
      case R.id.action_discard:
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
    return null;
  }

}
