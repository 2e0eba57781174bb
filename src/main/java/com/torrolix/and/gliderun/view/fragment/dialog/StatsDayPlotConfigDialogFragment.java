/*
 * Lets the user choose which StatType values the daily stats plot shows, kept in the
 * "stats_day_plot_config" preference as their toString values, each followed by a space. Choices
 * follow StatType.values() order and are labeled from each type's key label resource. An item
 * starts checked when the stored string contains its type's text. The list listener keeps the
 * checked array current, and OK rebuilds the string from it, saving it only when some choice
 * changed.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.StatType;
import com.torrolix.and.util.AppSettings;

public class StatsDayPlotConfigDialogFragment extends DialogFragment {
	public static final String TAG = StatsDayPlotConfigDialogFragment.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String choices[] = new String[StatType.values().length];
		for (int i = 0; i < choices.length; i++) {
			choices[i] = getString(StatType.values()[i].key.labelResourceId);
		}
		// Falls back to AppSettings.DEFAULT_STATS_DAY_PLOT_CONFIG when nothing has been stored
		// yet.
		final String previousValue = AppSettings.getPreferences().getString("stats_day_plot_config", AppSettings.DEFAULT_STATS_DAY_PLOT_CONFIG);
		final boolean[] checked = new boolean[choices.length];

		int i = 0;
		for (StatType id : StatType.values()) {
			// A substring test, so the stored text only needs to contain the type's toString
			// somewhere.
			if (previousValue.contains(id.toString())) checked[i] = true;
			i++;
		}
		DialogInterface.OnMultiChoiceClickListener clickOtherListener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		};
		return (new AlertDialog.Builder(getActivity())).setNegativeButton(R.string.general_cancel, null).setPositiveButton(R.string.general_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int earned) {
						int i = 0;
						String newValue = "";
						boolean dirty = false;
						for (StatType id : StatType.values()) {
							boolean previousCheckValue = previousValue.contains(id.toString());
							boolean checkValue = checked[i];
							if (checkValue) {
								// Two checked types X and Y give "X Y ", with a trailing space.
								newValue += id.toString() + " ";
							}
							if (previousCheckValue != checkValue) {
								// Cancel or an unchanged selection leaves the preference
								// untouched.
								dirty = true;
							}
							i++;
						}
						if (dirty) AppSettings.putString("stats_day_plot_config", newValue);
						dialog.dismiss();
					}
				}).setMultiChoiceItems(choices, checked, clickOtherListener).create();
	}
}
