/*
 * Lets the user choose which SummaryType values the period stats plot shows, stored in the
 * "stats_period_plot_config" preference as their toString values, each followed by a space. The
 * items are listed in SummaryType.values() order, labeled from each key's label resource. An item
 * is pre-checked when the stored string contains that type's text. Ticks update the shared checked
 * array, and OK turns it back into the string, writing it only if at least one item changed state.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.SummaryType;
import com.torrolix.and.util.AppSettings;

public class StatsPeriodPlotConfigDialogFragment extends DialogFragment {
	public static final String TAG = StatsPeriodPlotConfigDialogFragment.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String choices[] = new String[SummaryType.values().length];
		for (int i = 0; i < choices.length; i++) {
			choices[i] = getString(SummaryType.values()[i].key.labelResourceId);
		}
		// AppSettings.DEFAULT_STATS_PERIOD_PLOT_CONFIG is used until a value has been saved.
		final String previousValue = AppSettings.getPreferences().getString("stats_period_plot_config", AppSettings.DEFAULT_STATS_PERIOD_PLOT_CONFIG);
		final boolean[] checked = new boolean[choices.length];

		int i = 0;
		for (SummaryType id : SummaryType.values()) {
			// Substring match: the item starts checked when its type's text appears anywhere in
			// the saved string.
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
						for (SummaryType id : SummaryType.values()) {
							boolean previousCheckValue = previousValue.contains(id.toString());
							boolean checkValue = checked[i];
							if (checkValue) {
								// With only type X checked the result is "X "; with none it is an
								// empty string.
								newValue += id.toString() + " ";
							}
							if (previousCheckValue != checkValue) {
								// Nothing is written unless some item's new state differs from its
								// state in the saved string.
								dirty = true;
							}
							i++;
						}
						if (dirty) AppSettings.putString("stats_period_plot_config", newValue);
						dialog.dismiss();
					}
				}).setMultiChoiceItems(choices, checked, clickOtherListener).create();
	}
}
