/*
 * Shows the enabled profile targets in a swipe-to-refresh list and opens an editor activity for
 * the chosen target. Targets are loaded from DataAccess in the background each time the fragment
 * resumes and each time the user pulls to refresh. The floating action button offers the disabled
 * targets in a picker dialog. Checking items starts a contextual action mode that hides the button
 * and offers select-all, detail and remove; a confirmed remove resets the checked targets and
 * reloads the list. onCreateView must run before onActivityCreated, because the latter attaches
 * the button the former inflates.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.UserProfileTargetEditActivity;
import com.torrolix.and.gliderun.domain.entity.ProfileTarget;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.view.fragment.util.SwipeRefreshListFragment;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class UserProfileTargetsListFragment extends SwipeRefreshListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, ListFragmentCallbacks {
	static final String TAG = EquipmentsListFragment.class.getSimpleName();
	private static final String FILTER_KEY = TAG + "filter";
	private static final String SELECTION_KEY = TAG + "selection";
	/**
	 * Holds the contextual mode while it is open: it is set in onCreateActionMode and cleared to
	 * null in onDestroyActionMode.
	 */
	protected ActionMode actionMode;
	private FloatingActionButton floatingActionButton;
	/**
	 * Holds the most recent load; each loadTargets call replaces it, so onPause cancels only the
	 * latest load.
	 */
	private AsyncTask<Void, Void, List<ProfileTarget>> loadTask;

	public UserProfileTargetsListFragment() {
	}

	/**
	 * Keeps only enabled targets, in input order, for example A(enabled), B(disabled), C(enabled)
	 * gives A, C. The disabled ones are the targets the button's picker offers.
	 */
	public final synchronized SelectableArrayAdapter<ProfileTarget> createAdapter(List<ProfileTarget> data) {
		final List<ProfileTarget> dataVisible = new ArrayList<>();

		for (ProfileTarget target : data) {
			if (target.enabled) {
				dataVisible.add(target);
			}
		}
		SelectableArrayAdapter<ProfileTarget> adapter = new SelectableArrayAdapter<ProfileTarget>(getActivity(), R.layout.list_item_user_profile_target, dataVisible) {

			@Override
			public final void bindView(View view, ProfileTarget objectData, int position) {
				ProfileTarget item = objectData;

				TextView metricDescription = (TextView) view.findViewById(R.id.user_profile_target_metric);
				TextView metricValue = (TextView) view.findViewById(R.id.user_profile_target_value);

				ViewUtils.setDrawable(metricDescription, item.metric, false, true);
				metricDescription.setText(item.metric.labelResourceId);
				// The formatted value is parsed as HTML, so any markup it contains is rendered
				// rather than shown as text.
				metricValue.setText(Html.fromHtml(item.getValueFormatted()));
			}
		};
		return adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Relies on floatingActionButton, which is set in onCreateView.
		floatingActionButton.attachToListView(getListView());
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		// A long press checks the item, and in modal mode this opens the action mode; returning
		// true consumes the press.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				getListView().setItemChecked(position, true);
				return true;
			}
		});

		AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
			// Kept so onItemCheckedStateChanged can enable or disable the detail action as the
			// check count changes.
			private MenuItem detailItem;

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				MenuInflater menuInflater = actionMode.getMenuInflater();
				menuInflater.inflate(R.menu.menu_personal_profile_measurements_contextual, menu);
				UserProfileTargetsListFragment.this.actionMode = actionMode;
				detailItem = menu.findItem(R.id.action_personal_profile_measurement_detail);

				// The button stays hidden during selection and is shown again in
				// onDestroyActionMode.
				ViewUtils.setFabVisible(floatingActionButton, false);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports that the menu was not changed.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean superResult = false;
				final CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();

				switch (item.getItemId()) {
					case R.id.action_select_all:
						// Checks only the positions that are still unchecked; each check raises
						// onItemCheckedStateChanged, which updates the adapter and the title.
						for (int i = 0; i < adapter.getCount(); i++) {
							if (!adapter.isItemChecked(i)) {
								getListView().setItemChecked(i, true);
							}
						}
						superResult = false;
						break;
					case R.id.action_personal_profile_measurement_detail:
						final int pos = adapter.getSelectedCount();
						ProfileTarget target = (ProfileTarget) getListView().getAdapter().getItem(pos);
						openTargetEditor(target);
						// Finishing the mode clears the choices and shows the button again.
						mode.finish();

						break;
					case R.id.action_personal_profile_measurements_remove:
						// The mode is finished only when the dialog is confirmed, so cancelling
						// the dialog keeps the selection.
						showRemoveAlertDialog(mode);
						break;
					default:
						// Passes actions not handled here to the activity's options-menu handling.
						superResult = UserProfileTargetsListFragment.this.getActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
						break;
				}

				return superResult;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				final CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();

				// The list has no adapter until the first load completes, hence the null check.
				if (adapter != null) {
					adapter.clearChoices();
				}

				ViewUtils.setFabVisible(floatingActionButton, true);
				UserProfileTargetsListFragment.this.actionMode = null;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				final CheckableListAdapter adapter = (CheckableListAdapter) getListView().getAdapter();
				// The adapter keeps its own checked state, updated on each change the list
				// reports; its count drives the title and the detail action.
				adapter.setItemChecked(position);

				int c = adapter.getCheckedItemCount();

				// Unchecking the last item ends the mode. With 2 checked the title reads "2" and
				// detail is disabled; with 1 checked, detail is enabled.
				if (c == 0) {
					mode.finish();
				} else {
					ViewUtils.setMenuItemEnabled(detailItem, c == 1);
					mode.setTitle(String.valueOf(c));
				}
			}
		};
		getListView().setMultiChoiceModeListener(multiChoiceModeListener);
	}

	private void showRemoveAlertDialog(final ActionMode mode) {
		final CheckableListAdapter listAdapter = (CheckableListAdapter) getListAdapter();
		final SparseBooleanArray checkedPositions = listAdapter.getCheckedItemPositions();
		// The dialog text uses the plural form when the array holds more than one entry.
		boolean multiple = checkedPositions.size() > 1;

		new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(multiple ? R.string.general_remove_multi_confirm_title : R.string.general_remove_confirm_title)
				.setMessage(multiple ? R.string.general_remove_multi_confirm_message : R.string.general_remove_confirm_message)
				.setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Collects the targets at positions whose value is true before the choices
						// are cleared and the mode is finished; then it resets those targets and
						// reloads so the list shows the change.
						List<ProfileTarget> selected = new ArrayList<>();
						for (int i = 0; i < checkedPositions.size(); i++) {
							if (checkedPositions.valueAt(i)) {
								int position = checkedPositions.keyAt(i);
								selected.add((ProfileTarget) listAdapter.getItem(position));
							}
						}
						((CheckableListAdapter) getListAdapter()).clearChoices();
						mode.finish();
						// Runs on the UI thread before the reload starts, so the background load
						// reads the data after the reset.
						DataAccess.getInstance().resetTargets(selected);
						loadTargets();
					}
				})
				.setNegativeButton(R.string.general_cancel, null).setCancelable(true).show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.floating_action_button:
				// A null target makes openTargetEditor offer the disabled targets instead of
				// opening one directly.
				openTargetEditor(null);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup rootViewGroup, Bundle bundle) {
		View view = super.onCreateView(layoutInflater, rootViewGroup, bundle);

		setHasOptionsMenu(true);

		ViewGroup content = (ViewGroup) contentView;
		// The button is inflated as a child of the superclass's contentView and then looked up
		// from the returned view.
		layoutInflater.inflate(R.layout.widget_floating_action_button, content);
		floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
		floatingActionButton.setDrawable(getResources().getDrawable(R.drawable.ic_action_new_inverse));
		floatingActionButton.setOnClickListener(this);

		return view;
	}

	@Override
	public final void onDataRefreshed() {
	}

	@Override
	public final void onDataCleared() {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProfileTarget target = (ProfileTarget) getListView().getAdapter().getItem(position);
		openTargetEditor(target);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Detaches pull-to-refresh and cancels a pending load with interruption while the fragment
		// is not in the foreground.
		setOnRefreshListener(null);

		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads each time the fragment resumes, so changes made in the editor activity appear on
		// return.
		setOnRefreshListener(this);
		setRefreshingLater(true);
		loadTargets();
		// The item click listener is set in onResume, after the list view exists.
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (getListAdapter() != null) {
			CheckableListAdapter adapter = (CheckableListAdapter) getListAdapter();

			if (adapter != null) {
				// Saves the selection only when at least one item is checked.
				if (adapter.getCheckedItemCount() > 0) {
					outState.putParcelable(SELECTION_KEY, new SparseBooleanArrayParcelable(adapter.getCheckedItemPositions()));
				}
			}
		}
	}

	/**
	 * A non-null target opens the editor with that target's code. Null reads the targets again,
	 * keeps the disabled ones, and returns silently if there are none; otherwise it shows a picker
	 * of them.
	 */
	private void openTargetEditor(final ProfileTarget target) {
		if (target == null) {
			final List<ProfileTarget> data = DataAccess.getInstance().getTargets();

			final List<ProfileTarget> dataMissing = new ArrayList<>();

			for (ProfileTarget item : data) {
				if (!item.enabled) {
					dataMissing.add(item);
				}
			}

			if (dataMissing.isEmpty()) {
				return;
			}

			String[] choiceMetrics = new String[dataMissing.size()];

			int i = 0;
			for (ProfileTarget item : dataMissing) {
				choiceMetrics[i++] = getString(item.metric.labelResourceId);
			}

			// Each row shows the metric's icon, tinted with the metric's colour resource, and the
			// metric's label.
			final SelectableArrayAdapter<ProfileTarget> adapter = new SelectableArrayAdapter<ProfileTarget>(getActivity(), R.layout.list_item_generic_icon_data, dataMissing) {
				@Override
				public final void bindView(View view, ProfileTarget objectData, int position) {
					final ProfileTarget item = objectData;

					((ImageView) view.findViewById(R.id.item_icon)).setImageDrawable(ViewUtils.getDrawable(item.metric.iconResourceId, item.metric.colorResourceId, UserProfileTargetsListFragment.this.getActivity()));
					((TextView) view.findViewById(R.id.item_data)).setText(UserProfileTargetsListFragment.this.getString(item.metric.labelResourceId));
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder = builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final ProfileTarget target;

					if (which >= dataMissing.size()) {
						target = null;
					} else {
						target = dataMissing.get(which);
					}
					Intent intent = new Intent();
					intent.setClass(getActivity(), UserProfileTargetEditActivity.class);
					// The editor receives the target's code under this extra key.
					intent.putExtra("com.torrolix.and.gliderun.user_profile_target_id", target.getCode());
					startActivity(intent);
					dialog.dismiss();
				}
			});

			// A cancelable dialog can be closed with back without opening the editor.
			builder.setCancelable(true);

			builder.create().show();
			return;
		}

		Intent intent = new Intent();
		intent.setClass(getActivity(), UserProfileTargetEditActivity.class);
		intent.putExtra("com.torrolix.and.gliderun.user_profile_target_id", target.getCode());
		startActivity(intent);
	}

	protected final void loadTargets() {
		// Skips loading when the fragment is not attached, because building the adapter needs
		// getActivity().
		if (!isAdded()) {
			return;
		}
		loadTask = new AsyncTask<Void, Void, List<ProfileTarget>>() {

			@Override
			protected void onPostExecute(List<ProfileTarget> result) {
				try {
					// A null result keeps the current adapter, but the refresh indicator is still
					// turned off.
					if (result != null) {
						setListAdapter(createAdapter(result));
					}
					setRefreshing(false);
				} catch (NullPointerException ex) {
					// ignored
				}
			}

			@Override
			protected List<ProfileTarget> doInBackground(Void... params) {
				// Runs on AppUtils.serialExecutorF, not the default executor, and reads every
				// target, enabled or not; createAdapter does the filtering.
				return DataAccess.getInstance().getTargets();
			}
		}.executeOnExecutor(AppUtils.serialExecutorF);
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh runs the same load as onResume.
		loadTargets();
	}

}
