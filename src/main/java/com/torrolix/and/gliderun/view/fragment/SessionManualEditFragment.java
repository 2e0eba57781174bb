/*
 * Lets the user create or edit a manual training session: a form for name, type, dates, distance,
 * description and equipment, with the session's sync state shown below. onResume binds the
 * SessionService, and refreshView starts once it is bound. refreshView loads the session by id, or
 * creates one with default times, in the background and then fills the form on the UI thread. The
 * save menu action and openSettings share the same background routine. It compares the form with
 * the session, writes the values back only if something changed, and rebuilds the session as one
 * segment holding one track point. The session object is shared by the UI thread, the load task
 * and the save tasks.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.DateTimePicker;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click and long-click listener for the equipment button; the track-period and
 * list callbacks are implemented with empty bodies.
 */
public class SessionManualEditFragment extends GliderunDialogFragment implements View.OnClickListener, View.OnLongClickListener, TrackService.TrackPeriodListener, ListFragmentCallbacks {

	public static final String TAG = "SessionManualEditFragment";
	public EditText nameField;
	public EditText descriptionField;
	public EditText dateStartField;
	public EditText dateEndField;
	public TextView syncStateView;
	/**
	 * Used both to show the dates in the two date fields and to parse them back when saving, so
	 * the same short date-time format has to serve both paths or typed dates will not parse.
	 */
	public DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	protected Spinner sessionTypeSpinner;
	protected ServiceBinder<SessionService> sessionServiceConnector;
	/**
	 * Set to true when refreshView starts a load and back to false once its result has been
	 * applied to the views.
	 */
	protected boolean loadingSession;
	/**
	 * Read from the fragment arguments in onCreateView; a null id, or one with no stored session,
	 * leads refreshView to create a new session instead.
	 */
	protected Integer sessionId;
	/**
	 * The session being edited, loaded or created once by refreshView and then reused; the save
	 * tasks and the equipment dialog write to this same object.
	 */
	TrackActivity session;
	/**
	 * Distance unit chosen in onResume; it both formats the distance shown and parses the distance
	 * typed, so the two sides agree.
	 */
	private DistanceUnit numberFormatter;
	private EditText distanceField;
	private Button equipmentButton;
	/**
	 * Kept so onPause can cancel a load that is still running.
	 */
	private AsyncTask<Void, Void, TrackActivity> loadTask;

	/**
	 * Static accessor that refreshView uses to pick the spinner entry.
	 */
	public static SessionType getSessionType(TrackActivity session) {
		return session.sessionType;
	}


	/**
	 * Runs a background task that may store pending form edits, then, on the UI thread, navigates
	 * to the equipment settings screen if the host activity is a NavigationHost.
	 */
	private void openSettings() {
		AsyncTask task = new AsyncTask() {
			protected final void onPostExecute(Object res) {
				if (SessionManualEditFragment.this.getActivity() instanceof NavigationHost) {
					((NavigationHost) SessionManualEditFragment.this.getActivity()).navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_PERSONAL_PROFILE_EQUIPMENTS"), false, null);
				}
			}

			protected final Object doInBackground(Object[] paramObjectArray) {
				final SessionManualEditFragment me = SessionManualEditFragment.this;

				boolean save = false;

				// With save fixed to false here, edits are only stored for an existing session
				// whose id argument is set and not 0.
				if(save || (me.sessionId != null && me.sessionId !=0)) {

					SessionService sessionService = me.sessionServiceConnector.service;

					// If the service is not bound yet, nothing is stored, but the navigation still
					// happens.
					if (sessionService != null) {

						boolean updated = false;

						// A hidden name field does not count as a change, though its text is still
						// written back below when another field changed.
						if (me.nameField.getVisibility() == View.VISIBLE) {
							String name = ViewUtils.getViewValueOrEmpty(me.nameField);
							updated = !name.equals(me.session.name);
						}
						// The spinner position is mapped back to the SessionType enum, and a type
						// different from the stored one marks the session changed.
						SessionType sessionType = ViewUtils.getSelectedEnum(me.sessionTypeSpinner, SessionType.values());
						updated |= !sessionType.equals(me.session.sessionType);

						Date dateStart = ViewUtils.parseDate(me.dateStartField, me.dateFormat);
						Date dateEnd = ViewUtils.parseDate(me.dateEndField, me.dateFormat);
						Date now = new Date();
						// Duration is 0 when either date fails to parse; the check below then
						// fails on the null dates anyway.
						long duration = dateStart != null && dateEnd != null ? dateEnd.getTime() - dateStart.getTime() : 0;

						// Edited dates count as a change only if both parse, neither is in the
						// future, the end is not before the start, and the span is at most
						// 2*24*3600*1000 = 172,800,000 ms, which is 48 hours. Otherwise the
						// session keeps its own dates below.
						if(dateStart != null && dateEnd != null && !dateStart.after(now) && !dateEnd.after(now) && duration >= 0 && duration <= 2*24*3600*1000 ) {
							// Dates only count as a change when the session already had that date
							// and it differs; for example, an end moved from 10:30 to 10:45 sets
							// updated.
							updated |= (me.session.dateStart != null && ! me.session.dateStart.equals( dateStart ) ||  me.session.dateEnd != null && ! me.session.dateEnd.equals( dateEnd )) ;
						} else {
							// Clearing dateStart makes the fallback below take the session's
							// stored start and end together, so the invalid dates are never
							// applied.
							dateStart = null;
						}

						// The typed distance is parsed in the unit chosen in onResume, with 0.0
						// given as the default.
						double sessionStatDistance = DistanceUnit.parseValue(me.distanceField.getText().toString(), me.numberFormatter, 0.0D);

						// An exact double comparison against the stored statDistance; any
						// difference marks the session changed.
						updated |= sessionStatDistance != me.session.statDistance;


						String description = ViewUtils.getViewValueOrEmpty(me.descriptionField);

						if (! description.equals(me.session.description)) {
							me.session.description = description;
							updated = true;
						}

						// Form values are copied to the session only when at least one field
						// differs; otherwise nothing is written at all.
						if (updated) {
							String name = ViewUtils.getViewValueOrEmpty(me.nameField);

							me.session.name = name;
							me.session.description = description;
							me.session.sessionType = sessionType;

							if (dateStart == null || dateEnd == null) {
								dateStart = me.session.dateStart;
								dateEnd = me.session.dateEnd;
							}
							me.session.dateStart = dateStart;
							me.session.dateEnd = dateEnd;


							// The paces are computed from the session's stored statDistance and
							// time totals, not from the distance just typed.
							me.session.statSpeedAverage = SessionMetrics.computePace(me.session.statDistance, me.session.statTimeTotal);
							me.session.statSpeedAverageMoving = SessionMetrics.computePace(me.session.statDistance, me.session.statTimeMoving);
							me.session.manual = true;


							PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
							// Body weight comes from the latest measurement on or before the start
							// date, with 65 used when none is recorded.
							PersonalProfileMeasurement pm= DataAccess.getInstance().getMeasurementOnOrBefore(dateStart, true);
							double weight = pm != null ? pm.weight : 65d;
							// An id of 0 marks a session not saved yet, so it is inserted first;
							// an existing one has its sync state reset and its in-memory track
							// periods cleared before the new segment is added.
							if (me.session.id == 0) {
								sessionService.saveSession(me.session, true);
							} else {
								me.session.resetSync();
								me.session.trackPeriods.clear();
							}

							// A manual session is stored as one segment holding a single point that covers the whole period
							{
								TrackSegment segment = new TrackSegment();
								segment.session = me.session;
								segment.dateStart = me.session.dateStart;
								segment.dateEnd = me.session.dateEnd;
								DataAccess.getInstance().saveTrackSegment(segment, true);

								TrackPoint trackPoint = new TrackPoint();
								trackPoint.trackPeriod = segment;
								trackPoint.date = me.session.dateEnd;
								trackPoint.moving = true;

								// Clamped to at least 1 ms so the speed and calorie steps never
								// get a zero or negative span; a start equal to the end gives 1.
								long timeDelta = Math.max(1, me.session.dateEnd.getTime() - me.session.dateStart.getTime() );
								trackPoint.timeDelta = timeDelta;

								// The step count is the distance divided by the profile's stride
								// length, truncated by the long cast; 5000 over a stride of 1.25
								// gives 4000. Types that are neither on run nor on foot get no
								// steps.
								if(me.session.sessionType.onRun) {
									trackPoint.pedometerStepDelta = (long) (sessionStatDistance / profile.getStrideLengthRun());
								} else if(me.session.sessionType.onFoot) {
									trackPoint.pedometerStepDelta = (long) (sessionStatDistance / profile.getStrideLengthWalk());
								} else {
									trackPoint.pedometerStepDelta = 0L;
								}

								// Speed is distance per whole second: the millisecond span is
								// divided with integer truncation and floored at 1. Thirty minutes
								// is 1,800,000 ms, so a distance of 5000 gives about 2.78, and any
								// span under 2,000 ms counts as 1 second.
								trackPoint.locationSpeed = sessionStatDistance / Math.max(1L, timeDelta/1000L);
								trackPoint.locationDistanceDelta = sessionStatDistance;

								double calories = EnergyUnit.estimateCalories( timeDelta, trackPoint.locationSpeed, 0, weight, me.session.sessionType);
								trackPoint.caloriesDelta = calories;

								// The baseline is the estimate for the same span at zero speed as
								// type other. Calories above 1.3 times that give intensity 300,
								// otherwise 200; with a baseline of 100, 131 gives 300 and 130
								// gives 200.
								double maxCalories = EnergyUnit.estimateCalories( timeDelta, 0, 0, weight, SessionType.other);
								if( trackPoint.caloriesDelta > maxCalories * 1.3) {
									trackPoint.activityIntensity = 300;
								} else {
									trackPoint.activityIntensity = 200;
								}

								DataAccess.getInstance().createTrackPoint(trackPoint);

							}

							// Pushes the session through the service only after its segment and
							// point have been stored.
							sessionService.updateSession(me.session, true, false, true);
						}
					}
				}
				return null;
			}
		};
		task.executeOnExecutor(AppUtils.threadPool, new Void[0]);
	}

	/**
	 * Only the equipment button reacts, and only once a session is loaded. With no equipment
	 * stored it goes straight to settings; otherwise it shows a single-choice list.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(equipmentButton) && this.session != null) {

			final List<Equipment> equipments = DataAccess.getInstance().getEquipmentDao().queryForAll();
			if (equipments.isEmpty()) {
				openSettings();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Stays -1, so no row is checked, when the session's equipment matches none in the
				// list.
				int select = -1;
				// One slot more than the equipment count, for a trailing empty entry that clears
				// the choice.
				String[] names = new String[equipments.size()+1];
				int index = 0;
				for (Equipment equipment : equipments) {
					names[index] = StringUtils.isNotEmpty(equipment.name) ? equipment.name : getString(R.string.general_equipment_nonamed);
					if (equipment.equals(this.session.equipment)) {
						select = index;
					}
					index++;
				}
				names[index] = getString(R.string.general_empty);

				builder.setSingleChoiceItems(names, select, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Equipment selectedEquipment = null;
						// An index equal to the list size is the trailing empty entry and leaves
						// the selection null.
						if (which < equipments.size()) {
							selectedEquipment = equipments.get(which);
						}
						// Stores and redraws only on a real change, either clearing a set
						// equipment or choosing a different one. This update runs in the dialog
						// callback on the UI thread, not in a background task.
						if ((selectedEquipment == null && SessionManualEditFragment.this.session.equipment != null) || (selectedEquipment != null && !selectedEquipment.equals(SessionManualEditFragment.this.session.equipment))) {
							SessionManualEditFragment.this.session.equipment = selectedEquipment;
							SessionManualEditFragment.this.sessionServiceConnector.service.updateSession(SessionManualEditFragment.this.session, false, false, false);
							SessionManualEditFragment.this.refreshView();
						}
						dialog.dismiss();
					}
				});
				// The neutral button opens the equipment settings, after openSettings has applied
				// any pending edits.
				builder.setNeutralButton(R.string.general_settings, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openSettings();

					}
				});

				builder.setCancelable(true);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		// When the fragment is shown as a dialog, its window is widened to match its parent.
		if (this.getDialog() != null) {
			this.getDialog().getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		// The id is read before the views are built, and refreshView later uses it to load the
		// session.
		this.sessionId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);

		super.onCreateView(layoutInflater, viewGroup, bundle);

		// Needed so that onOptionsItemSelected is called for this fragment and the save action
		// reaches it.
		this.setHasOptionsMenu(true);
		View view = layoutInflater.inflate(R.layout.fragment_session_manual_edit, viewGroup, false);
		this.nameField = (EditText) view.findViewById(R.id.session_name);
		this.sessionTypeSpinner = (Spinner) view.findViewById(R.id.session_type);
		this.equipmentButton = (Button) view.findViewById(R.id.session_equipment);

		this.equipmentButton.setOnClickListener(this);
		this.equipmentButton.setOnLongClickListener(this);

		this.distanceField = (EditText) view.findViewById(R.id.session_stat_distance );
		ViewUtils.setDrawable(this.distanceField, Metric.DISTANCE);

		this.descriptionField = (EditText) view.findViewById(R.id.session_description);
		this.dateStartField = (EditText) view.findViewById(R.id.session_date_start);
		this.dateEndField = (EditText) view.findViewById(R.id.session_date_end);

		this.dateStartField.setEnabled(true);
		this.dateEndField.setEnabled(true);

		// The picker defaults are a start one hour before now and an end 30 minutes later, with
		// milliseconds zeroed, so at 14:20 that is 13:20 to 13:50. refreshView gives a new session
		// the same times.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.HOUR_OF_DAY, -1);
		Date dateTimeStart = calendar.getTime();
		DateTimePicker.attach(this.dateStartField, this.dateFormat, dateTimeStart, this.getActivity());
		calendar.add(Calendar.MINUTE, 30);
		DateTimePicker.attach(this.dateEndField, this.dateFormat, calendar.getTime(), this.getActivity());

		syncStateView = (TextView) view.findViewById(R.id.session_syncronize_state);

		// Each spinner row shows the type's tinted icon and its label, in the order of
		// SessionType.values(), the same array used when selecting and reading the spinner.
		SelectableArrayAdapter adapter = new SelectableArrayAdapter(getContext(), SessionType.values()) {
			@Override
			public final void bindView(View view, Object object, int index) {
				SessionType sessionType = (SessionType) object;
				((ImageView) view.findViewById(R.id.item_icon)).setImageDrawable(ViewUtils.getDrawable(sessionType.drawableResourceId, sessionType.colorResourceId, this.getContext()));
				((TextView) view.findViewById(R.id.item_data)).setText( SessionManualEditFragment.this.getString(sessionType.stringResourceId));
			}
		};

		this.sessionTypeSpinner.setAdapter(adapter);

		return view;
	}

	@Override
	public boolean onLongClick(View view) {
		// A long press opens the settings directly, and returning true consumes the press so no
		// click follows.
		boolean result = false;
		if (view.equals(this.equipmentButton)) {
			this.openSettings();
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// Stores the edits in the background, then finishes the host activity on the UI thread
			// whether or not anything changed or the service was bound.
			case R.id.action_save: {
				final AsyncTask task = new AsyncTask() {
					protected final void onPostExecute(Object res) {
						SessionManualEditFragment.this.getActivity().finish();
					}

					protected final Object doInBackground(Object[] paramObjectArray) {
						final SessionManualEditFragment me = SessionManualEditFragment.this;

						// Save is always true here, so edits are stored for new and existing
						// sessions alike.
						boolean save = true;

						if(save || (me.sessionId != null && me.sessionId !=0)) {

							SessionService sessionService = me.sessionServiceConnector.service;

							if (sessionService != null) {

								boolean updated = false;

								if (me.nameField.getVisibility() == View.VISIBLE) {
									String name = ViewUtils.getViewValueOrEmpty(me.nameField);
									updated = !name.equals(me.session.name);
								}
								SessionType sessionType = ViewUtils.getSelectedEnum(me.sessionTypeSpinner, SessionType.values());
								updated |= !sessionType.equals(me.session.sessionType);

								Date dateStart = ViewUtils.parseDate(me.dateStartField, me.dateFormat);
								Date dateEnd = ViewUtils.parseDate(me.dateEndField, me.dateFormat);
								Date now = new Date();
								long duration = dateStart != null && dateEnd != null ? dateEnd.getTime() - dateStart.getTime() : 0;

								// The same date rules as in openSettings apply: both dates parsed,
								// neither in the future, the end not before the start, and a span
								// of at most 172,800,000 ms (48 hours). Otherwise the session keeps
								// its own dates below.
								if(dateStart != null && dateEnd != null && !dateStart.after(now) && !dateEnd.after(now) && duration >= 0 && duration <= 2*24*3600*1000 ) {
									updated |= (me.session.dateStart != null && ! me.session.dateStart.equals( dateStart ) ||  me.session.dateEnd != null && ! me.session.dateEnd.equals( dateEnd )) ;
								} else {
									dateStart = null;
								}

								double sessionStatDistance = DistanceUnit.parseValue(me.distanceField.getText().toString(), me.numberFormatter, 0.0D);

								updated |= sessionStatDistance != me.session.statDistance;


								String description = ViewUtils.getViewValueOrEmpty(me.descriptionField);

								if (! description.equals(me.session.description)) {
									me.session.description = description;
									updated = true;
								}

								// From here the steps match openSettings: copy the form values,
								// rebuild the single segment and point, then update through the
								// service.
								if (updated) {
									String name = ViewUtils.getViewValueOrEmpty(me.nameField);

									me.session.name = name;
									me.session.description = description;
									me.session.sessionType = sessionType;

									if (dateStart == null || dateEnd == null) {
										dateStart = me.session.dateStart;
										dateEnd = me.session.dateEnd;
									}
									me.session.dateStart = dateStart;
									me.session.dateEnd = dateEnd;


									me.session.statSpeedAverage = SessionMetrics.computePace(me.session.statDistance, me.session.statTimeTotal);
									me.session.statSpeedAverageMoving = SessionMetrics.computePace(me.session.statDistance, me.session.statTimeMoving);
									me.session.manual = true;


									PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
									PersonalProfileMeasurement pm= DataAccess.getInstance().getMeasurementOnOrBefore(dateStart, true);
									double weight = pm != null ? pm.weight : 65d;
									// New sessions are inserted here, which is how a manual entry
									// first reaches storage.
									if (me.session.id == 0) {
										sessionService.saveSession(me.session, true);
									} else {
										me.session.resetSync();
										me.session.trackPeriods.clear();
									}

									// A manual session is stored as one segment holding a single point that covers the whole period
									{
										TrackSegment segment = new TrackSegment();
										segment.session = me.session;
										segment.dateStart = me.session.dateStart;
										segment.dateEnd = me.session.dateEnd;
										DataAccess.getInstance().saveTrackSegment(segment, true);

										TrackPoint trackPoint = new TrackPoint();
										trackPoint.trackPeriod = segment;
										trackPoint.date = me.session.dateEnd;
										trackPoint.moving = true;

										long timeDelta = Math.max(1, me.session.dateEnd.getTime() - me.session.dateStart.getTime() );
										trackPoint.timeDelta = timeDelta;

										if(me.session.sessionType.onRun) {
											trackPoint.pedometerStepDelta = (long) (sessionStatDistance / profile.getStrideLengthRun());
										} else if(me.session.sessionType.onFoot) {
											trackPoint.pedometerStepDelta = (long) (sessionStatDistance / profile.getStrideLengthWalk());
										} else {
											trackPoint.pedometerStepDelta = 0L;
										}

										trackPoint.locationSpeed = sessionStatDistance / Math.max(1L, timeDelta/1000L);
										trackPoint.locationDistanceDelta = sessionStatDistance;

										double calories = EnergyUnit.estimateCalories( timeDelta, trackPoint.locationSpeed, 0, weight, me.session.sessionType);
										trackPoint.caloriesDelta = calories;

										double maxCalories = EnergyUnit.estimateCalories( timeDelta, 0, 0, weight, SessionType.other);
										if( trackPoint.caloriesDelta > maxCalories * 1.3) {
											trackPoint.activityIntensity = 300;
										} else {
											trackPoint.activityIntensity = 200;
										}

										DataAccess.getInstance().createTrackPoint(trackPoint);

									}

									sessionService.updateSession(me.session, true, false, true);
								}
							}
						}
						return null;
					}
				};
				task.executeOnExecutor(AppUtils.threadPool, new Void[0]);
				// Returning false leaves the menu item marked as not handled, even though the save
				// has already been started.
				return false;
			}
			default: {
				return super.onOptionsItemSelected(menuItem);
			}
		}
	}

	/**
	 * Cancels a pending load and unbinds the service; onResume creates a fresh binder, so each
	 * resume binds again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}
		this.sessionServiceConnector.unbind(this.getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The unit is read on each resume, so a unit changed elsewhere shows up when this screen
		// returns.
		this.numberFormatter = DistanceUnit.defaultShortUnit();

		ViewUtils.setLabel(this.distanceField, Metric.DISTANCE, this.numberFormatter);
		// The load is started from onServiceBound, so the form fills only after the service
		// connection is up.
		this.sessionServiceConnector = new ServiceBinder<SessionService>(SessionService.class, this.getActivity()) {
			@Override
			public final void onServiceConnected(SessionService sessionService) {
				super.onServiceConnected(sessionService);
			}

			@Override
			public final void onServiceBound(SessionService sessionService) {
				SessionManualEditFragment.this.refreshView();
			}
		};
	}

	/**
	 * Loads the session in the background and fills the form on the UI thread, and does nothing
	 * when the fragment is no longer attached.
	 */
	public final void refreshView() {
		if(!isAdded()) {
			return ;
		}

		this.loadingSession = true;
		this.loadTask = new AsyncTask<Void, Void, TrackActivity>() {
			protected final void onPostExecute(TrackActivity session) {
				if (session != null) {
					SessionType sessionType = SessionManualEditFragment.getSessionType(session);

					ViewUtils.selectEnum(SessionManualEditFragment.this.sessionTypeSpinner, sessionType, SessionType.values());
					ViewUtils.setValue(SessionManualEditFragment.this.nameField, session.name);
					ViewUtils.setValue(SessionManualEditFragment.this.descriptionField, session.description);

					ViewUtils.setDate(SessionManualEditFragment.this.dateStartField, session.dateStart, SessionManualEditFragment.this.dateFormat);
					ViewUtils.setDate(SessionManualEditFragment.this.dateEndField, session.dateEnd, SessionManualEditFragment.this.dateFormat);

					// The distance shown is statDistanceLocation, formatted in the unit chosen in
					// onResume.
					ViewUtils.setValue(SessionManualEditFragment.this.distanceField, DistanceUnit.formatValue(session.statDistanceLocation, numberFormatter));

					StringBuilder builder = new StringBuilder();
					if(session.lastModified != null) {
						builder.append("Last Modification\n\t" + TimeFormat.formatWeekYear(session.lastModified));
						builder.append("\n");
					}

					// Sync details for each of two services are shown only for a session that is
					// not open: the sync id, then either "fail" or the sync date, or "nosync" when
					// it was never synced.
					if(!session.isOpen()) {
						builder.append("GoogleFit\n\t");

						if(session.isGoogleFitSync()) {
							builder.append(session.googlefitSyncId);
							builder.append("\n\t");
							if(session.isGoogleFitSyncFailed()) {
								builder.append("fail\n");
							} else {
								builder.append(TimeFormat.formatWeekYear(session.googlefitSyncDate));
								builder.append("\n");
							}
						} else {
							builder.append("nosync\n");
						}

						builder.append("FitnessSyncer\n\t");
						if(session.isFitnessSyncerSync()) {
							builder.append(session.fitnesssyncerSyncId);
							builder.append("\n\t");
							if(session.isFitnessSyncerSyncFailed()) {
								builder.append("fail\n");
							} else {
								builder.append(TimeFormat.formatWeekYear(session.fitnesssyncerSyncDate));
								builder.append("\n");
							}
						} else {
							builder.append("nosync\n");
						}

					}
					ViewUtils.setValue(syncStateView, builder.toString());
				}

				// The equipment label is set even when no session came back, and then shows the
				// empty entry.
				equipmentButton.setText(getString(R.string.equipment) + " : " + (session != null && session.equipment != null ? (StringUtils.isNotEmpty(session.equipment.name) ? session.equipment.name : getString(R.string.general_equipment_nonamed)) : getString(R.string.general_empty)));
				SessionManualEditFragment.this.loadingSession = false;

			}

			protected final TrackActivity doInBackground(Void[] voidArray) {
				SessionService sessionService = SessionManualEditFragment.this.sessionServiceConnector.service;
				// Without a bound service no session is loaded, and the form keeps its defaults.
				if (sessionService == null) {
					return null;
				}
				// The session is fetched or created only on the first load; later refreshes, such
				// as after an equipment change, reuse the object in memory, so edits already made
				// to it stay.
				if (SessionManualEditFragment.this.session == null) {
					if (SessionManualEditFragment.this.sessionId != null) {
						SessionManualEditFragment.this.session = DataAccess.getInstance().getTrackActivityById(sessionId.intValue());
					}
					// A missing id, or one with no stored session, gives a new session with the
					// picker default times, cleared stats and stats built from a track processor
					// for it.
					if (SessionManualEditFragment.this.session == null) {
						SessionManualEditFragment.this.session = DataAccess.getInstance().newTrackActivity(DataAccess.getInstance().getOrCreatePersonalProfile());
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.add(Calendar.HOUR_OF_DAY, -1);
						Date dateTimeStart = calendar.getTime();
						SessionManualEditFragment.this.session.dateStart = dateTimeStart;
						calendar.add(Calendar.MINUTE, 30);
						SessionManualEditFragment.this.session.dateEnd = calendar.getTime();

						SessionManualEditFragment.this.session.clearStats();
						SessionManualEditFragment.this.session.setSessionStats(sessionService.createTrackProcessor(SessionManualEditFragment.this.session, true, true));
					}
				}

				return SessionManualEditFragment.this.session;
			}
		};
		this.loadTask.executeOnExecutor(AppUtils.threadPool, new Void[0]);
	}

	/**
	 * The track-period and data callbacks take no action in this screen.
	 */
	@Override
	public final void onTrackPeriodUpdated(TrackSegment trackSegment) {

	}

	@Override
	public final void onDataCleared() {

	}

	@Override
	public final void onDataRefreshed() {

	}
}
