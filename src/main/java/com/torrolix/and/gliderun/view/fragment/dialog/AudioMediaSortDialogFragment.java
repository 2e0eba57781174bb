/*
 * Lets the user pick the audio media sort field from a single-choice list and saves the chosen
 * position as an int preference. The stored value is the SortField ordinal, so the enum's order
 * defines what each saved number means.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.util.AppSettings;

public class AudioMediaSortDialogFragment extends DialogFragment {
   public static final String TAG = AudioMediaSortDialogFragment.class.getSimpleName();

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      String[] sortFieldLabels = new String[SortField.values().length];
      for (int n = 0; n < SortField.values().length; n++) {
         sortFieldLabels[n] = getString(SortField.values()[n].labelRes);
      }

      // Clamps a stored value that is larger than the last index to that index.
      int selectedIndex = Math.min(SortField.values().length - 1, AppSettings.readInt("audio_media_sort", 0));

      // Single-choice listeners fire on each tap, so choosing an item saves it and closes the
      // dialog at once; only a Cancel button is added.
      DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface alertDialog, int which) {
            ListView listView = ((AlertDialog) alertDialog).getListView();
            int checkedItemPosition = listView.getCheckedItemPosition();
            AppSettings.putInt("audio_media_sort", checkedItemPosition);
            alertDialog.dismiss();
         }
      };
      return new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.general_cancel, null).setSingleChoiceItems(sortFieldLabels, selectedIndex, okButtonListener).create();
   }

   /**
    * Declaration order sets both the list order and the saved index, so reordering constants
    * changes what existing saved values select.
    */
   public enum SortField {
      TITLE(R.string.general_title), ALBUM(R.string.general_album), ARTIST(R.string.general_artist), PATH(R.string.general_path);

      public final int labelRes;

      SortField(int labelRes) {
         this.labelRes = labelRes;
      }
   }
}
