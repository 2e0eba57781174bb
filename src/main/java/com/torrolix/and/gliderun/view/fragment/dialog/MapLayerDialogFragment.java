/*
 * Lets the user choose a map layer from a single-choice list and saves the matching type code
 * under the map type preference. mapLayers holds label resources and activityTypes the stored
 * codes, and both are read by the same position.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.MapLayerConfig;
import com.torrolix.and.util.AppSettings;

public class MapLayerDialogFragment extends DialogFragment {
   public static final String TAG = MapLayerDialogFragment.class.getSimpleName();

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      String[] mapTypesLabels = new String[MapLayerConfig.mapLayers.size()];
      for (int n = 0; n < MapLayerConfig.mapLayers.size(); n++) {
         mapTypesLabels[n] = getString(MapLayerConfig.mapLayers.get(n));
      }

      int currentType = AppSettings.readInt("map_type", AppSettings.DEFAULT_MAP_TYPE);

      DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface alertDialog, int which) {
            ListView listView = ((AlertDialog) alertDialog).getListView();
            int checkedItemPosition = listView.getCheckedItemPosition();

            // Saves the type code, not the list position, using the checked position as an index
            // into activityTypes.
            AppSettings.putInt("map_type", MapLayerConfig.activityTypes.get(checkedItemPosition));
            alertDialog.dismiss();
         }
      };
      // The initial selection comes from looking up the saved code in activityTypes; a code that
      // is not in the list gives -1, so no item starts checked.
      return new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.general_cancel, null).setSingleChoiceItems(mapTypesLabels, MapLayerConfig.activityTypes.indexOf(currentType),
              okButtonListener).create();
   }
}
