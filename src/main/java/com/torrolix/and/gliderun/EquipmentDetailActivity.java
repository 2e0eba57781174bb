/*
 * Hosts the equipment detail fragment and lets the user mark the shown equipment as the active one
 * or delete it. The active equipment is an int id stored in app settings under equipment_active,
 * and -1 means none. The select action only writes that setting. The preference listener
 * registered in onCreate then calls refreshMenu to swap the bookmark icon. When no equipment id is
 * held, both menu items are disabled.
 */
package com.torrolix.and.gliderun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.EquipmentDetailFragment;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

/**
 * This activity is mostly just a 'shell' activity containing nothing more than a {@link EquipmentDetailFragment}.
 */
public class EquipmentDetailActivity extends AbstractTopActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String TAG = "EquipmentDetailActivity";

  /**
   * Kept from onCreateOptionsMenu so that refreshMenu can later change the icon and enabled state.
   */
  private MenuItem selectItem;
  private MenuItem discardItem;

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_equipment_detail, menu);
    selectItem = menu.findItem(R.id.action_equipment_select);
    discardItem = menu.findItem(R.id.action_discard);
    refreshMenu();
    return super.onCreateOptionsMenu(menu);
  }

  private void refreshMenu() {
    final Integer equipmentId = (Integer) getValue("com.torrolix.and.gliderun.equipment_id");

    if (equipmentId != null) {
      // readInt returns an int and the Integer is unboxed, so this compares values; for example, a
      // setting of 7 and an id of 7 show the filled bookmark.
      if (AppSettings.readInt("equipment_active", -1) == equipmentId) {
        selectItem.setIcon(R.drawable.ic_fa_bookmark);
      } else {
        selectItem.setIcon(R.drawable.ic_fa_bookmark_o);
      }
    }

    ViewUtils.setMenuItemEnabled(selectItem, equipmentId != null);
    ViewUtils.setMenuItemEnabled(discardItem, equipmentId != null);
  }

  @Override public final String getFragmentClassName() {
    return EquipmentDetailFragment.class.getName();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    final Integer equipmentId = (Integer) getValue("com.torrolix.and.gliderun.equipment_id");
    switch (item.getItemId()) {
      case R.id.action_equipment_select:
        if (equipmentId != null) {
          // Toggles the choice: picking the equipment that is already active resets the setting to
          // -1, and any other id becomes active.
          if (AppSettings.readInt("equipment_active", -1) == equipmentId) {
            AppSettings.putInt("equipment_active", -1);
          } else {
            AppSettings.putInt("equipment_active", equipmentId);
          }
        }
        // Select and discard both return true even when the id is null, so neither item reaches
        // the superclass.
        return true;

      case R.id.action_discard:
        if (equipmentId != null) {
          new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle(R.string.general_remove_confirm_title)
              .setMessage(R.string.general_remove_confirm_message)
              .setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener() {
                @Override public final void onClick(DialogInterface dialog, int which) {
                  int activeId = AppSettings.readInt("equipment_active", -1);
                  // The active setting is removed only when it names the equipment being deleted.
                  if (equipmentId == activeId) {
                    AppSettings.remove("equipment_active");
                  }
                  DataAccess.getInstance().deleteEquipmentById(equipmentId);
                  // The id is dropped from extras before finishing, so this activity no longer
                  // holds the deleted id under its key.
                  extras.remove("com.torrolix.and.gliderun.equipment_id");
                  finish();
                }
              })
              .setNegativeButton(R.string.general_cancel, null)
              .setCancelable(true)
              .show();
        }
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered here and unregistered in onDestroy; the two must stay paired so preference
    // changes stop reaching a destroyed activity.
    AppSettings.getPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only changes to the active-equipment key redraw the menu.
    if ("equipment_active".equals(key)) { refreshMenu(); }
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.equipment_id";
  }
}
