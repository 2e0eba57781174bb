/*
 * Hosts the equipment list fragment with no argument key, returning null where the detail screens
 * return an id key.
 */
package com.torrolix.and.gliderun;

import com.torrolix.and.gliderun.view.fragment.EquipmentsListFragment;

public class EquipmentListActivity extends AbstractTopActivity {
  @Override public final String getFragmentClassName() {
    return EquipmentsListFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    return null;
  }
}
