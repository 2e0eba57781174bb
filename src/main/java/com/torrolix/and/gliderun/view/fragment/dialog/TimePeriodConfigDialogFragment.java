/*
 * Shows a single-choice list of Period values, optionally without the month or last-24-hours
 * entries. It saves the chosen entry's position in Period.values() as an int under periodPrefKey.
 * The public key and exclusion flags are read when the dialog is built, so they must be set before
 * it is shown.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.Period;
import com.torrolix.and.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class TimePeriodConfigDialogFragment extends DialogFragment {
  public static final String logTag = TimePeriodConfigDialogFragment.class.getSimpleName();
  public String periodPrefKey = "track_global_stats_detailed_time_period";

  public boolean excludeMonth;
  public boolean excludeLast24Hours;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    List<String> options = new ArrayList<String>();
    // Maps each list position to the Period's index in Period.values(), because skipped entries
    // shift the later ones. If the entry at index 2 is skipped, list position 2 holds index 3.
    final List<Integer> indices = new ArrayList<Integer>();
    for (int i = 0; i < Period.values().length; i++) {
      Period aPeriod = Period.values()[i];
      if ((excludeMonth && aPeriod.equals(Period.month)) || (excludeLast24Hours && aPeriod.equals(Period.last_24))) continue;
      options.add(getString(aPeriod.resourceId));
      indices.add(i);
    }

    // The stored value is a Period index, so it is translated to a list position. A stored period
    // that is excluded here gives -1, and no item starts checked.
    int checkedItem = indices.indexOf(AppSettings.readInt(periodPrefKey, 0));
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        int selectedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

        // The checked list position is turned back into a Period index before saving.
        AppSettings.putInt(periodPrefKey, indices.get(selectedIndex));
        dialog.dismiss();
      }
    };

    return new AlertDialog.Builder(getActivity())
      .setNegativeButton(R.string.general_cancel, null)
      .setSingleChoiceItems(options.toArray(new String[options.size()]), checkedItem, clickListener)
      .create();
  }
}
