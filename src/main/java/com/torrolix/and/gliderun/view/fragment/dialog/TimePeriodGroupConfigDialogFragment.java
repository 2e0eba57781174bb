/*
 * Shows a single-choice list of every PeriodSpan value and stores the picked entry's position in
 * PeriodSpan.values() as an int under groupPrefKey. Picking an entry saves it and closes the
 * dialog; Cancel closes it without saving.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.util.AppSettings;

public class TimePeriodGroupConfigDialogFragment extends DialogFragment {
  public static final String logTag = TimePeriodGroupConfigDialogFragment.class.getSimpleName();
  public String groupPrefKey = "track_period_group_config";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String[] options = new String[PeriodSpan.values().length];
    for (int i = 0; i < PeriodSpan.values().length; i++) {
      options[i] = getString(PeriodSpan.values()[i].resourceId);
    }

    // No entries are skipped, so list positions equal PeriodSpan indices and the stored int is
    // used directly as the checked position. With nothing stored, the first entry is checked.
    int checkedItem = AppSettings.readInt(groupPrefKey, 0);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        int selectedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

        AppSettings.putInt(groupPrefKey, selectedIndex);
        dialog.dismiss();
      }
    };

    return new AlertDialog.Builder(getActivity())
      .setNegativeButton(R.string.general_cancel, null)
      .setSingleChoiceItems(options, checkedItem, clickListener)
      .create();
  }
}
