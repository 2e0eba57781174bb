/*
 * Lets the user pick which of the given metric types a session plot shows, stored under a
 * caller-chosen preference key as one string of their toString values, each followed by a space.
 * newInstance puts the key, the options and two flags into fields, which onCreateDialog reads to
 * build a multi-choice AlertDialog checked from the stored string. OK writes a new string only if
 * some check changed. The flags add an extra view whose auto-range and moving-only checkboxes are
 * bound directly to their own preferences, and the dialog dismisses itself on pause.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.MetricType;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

public class SessionPlotConfigDialogFragment extends DialogFragment {
	public static final String TAG = SessionPlotConfigDialogFragment.class.getSimpleName();

	/**
	 * Set by newInstance and read in onCreateDialog; the order of options fixes the order of the
	 * items and of the checked array.
	 */
	public String preferenceKey;
	public MetricType[] options;
	public boolean showAutoRange;
	public boolean showMovingOnly;

	public static SessionPlotConfigDialogFragment newInstance(String initPreferenceKey, MetricType[] initOptions, boolean initShowAutoRange, boolean initMovingOnly) {
		SessionPlotConfigDialogFragment f = new SessionPlotConfigDialogFragment();
		f.preferenceKey = initPreferenceKey;
		f.options = initOptions;
		f.showAutoRange = initShowAutoRange;
		f.showMovingOnly = initMovingOnly;
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String choices[] = new String[options.length];
		for (int i = 0; i < options.length; i++) {
			choices[i] = getString(options[i].resourceId);
		}
		// The stored value is a space-separated string: with options A and B and only B checked,
		// it holds "B ".
		final String previousValue = AppSettings.getPreferences().getString(preferenceKey, AppSettings.DEFAULT_SESSION_PLOT_CONFIG);
		final boolean[] checked = new boolean[choices.length];

		int i = 0;
		for (MetricType id : options) {
			// Membership is a substring test, so an option starts checked when its toString
			// appears anywhere in the stored string.
			if (previousValue.contains(id.toString())) checked[i] = true;
			i++;
		}
		DialogInterface.OnMultiChoiceClickListener clickOtherListener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The same array is passed to setMultiChoiceItems as the initial state, so it
				// always mirrors the list on screen.
				checked[which] = isChecked;
			}
		};


		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder di = new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.general_cancel, null).setPositiveButton(R.string.general_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int earned) {
						int i = 0;
						String newValue = "";
						// dirty becomes true when any option's new state differs from its
						// substring test against the old value; an unchanged selection writes
						// nothing.
						boolean dirty = false;
						for (MetricType id : options) {
							boolean previousCheckValue = previousValue.contains(id.toString());
							boolean checkValue = checked[i];
							if (checkValue) {
								// Every chosen name gets a trailing space: A and B both checked
								// give "A B ", and nothing checked gives an empty string.
								newValue += id.toString() + " ";
							}
							if (previousCheckValue != checkValue) {
								dirty = true;
							}
							i++;
						}

						if (dirty) AppSettings.putString(preferenceKey, newValue);
						dialog.dismiss();
					}
				}).setMultiChoiceItems(choices, checked, clickOtherListener);

		View v = null;
		// The extra view exists only when at least one checkbox will be shown; otherwise v stays
		// null and both blocks below are skipped.
		if (showAutoRange || showMovingOnly) {
			v = inflater.inflate(R.layout.fragment_settings_plot_top, null);
			di.setView(v);
		}

		Dialog result = di.create();
		if (showAutoRange) {
			CompoundButton cbShowAutoRange = (CompoundButton) v.findViewById(R.id.plot_auto_range);
			ViewUtils.setViewVisible(cbShowAutoRange, true);
			// Bound to a fixed key with default true, independent of preferenceKey, so every
			// instance of this dialog shares the setting.
			AppSettings.bindBooleanPreference(cbShowAutoRange, "session_plot_autorange", true);

		}
		if (showMovingOnly) {
			CompoundButton cbShowMovingOnly = (CompoundButton) v.findViewById(R.id.track_lap_moving_only);
			ViewUtils.setViewVisible(cbShowMovingOnly, true);
			// Also bound to a fixed key, with default false.
			AppSettings.bindBooleanPreference(cbShowMovingOnly, "session_frequency_moving_only", false);

		}


		return result;
	}
}
