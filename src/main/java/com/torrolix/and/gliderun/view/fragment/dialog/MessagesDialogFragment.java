/*
 * Shows a dialog of setup reminders, each a card with a title, a text and a button that opens the
 * screen where the user can supply the missing data. On each resume the fragment binds to
 * SensorService. Once bound, a background task checks the personal profile, the latest weight
 * measurement, the enabled targets and the known sensor ids, and adds a MessageEntry for each gap
 * it finds. Back on the main thread the list is handed to a MessagesAdapter on the RecyclerView.
 * When no gap is found, a single card with a Close button that dismisses the dialog is shown
 * instead; pausing cancels the task and unbinds.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.BodyMetricEditActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SensorsDiscoveryActivity;
import com.torrolix.and.gliderun.UserProfileEditActivity;
import com.torrolix.and.gliderun.UserProfileTargetsListActivity;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.ProfileTarget;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.fragment.GliderunDialogFragment;
import com.torrolix.and.util.AppUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class MessagesDialogFragment extends GliderunDialogFragment {
	public static final String TAG = MessagesDialogFragment.class.getSimpleName();
	/**
	 * Rebuilt by each load task on the background thread and read in onPostExecute; the adapter
	 * keeps this same list instance.
	 */
	List<MessageEntry> messages;
	/**
	 * A new binder is created on every onResume and unbound in onPause, so the two calls must stay
	 * paired; loading starts only from its onServiceBound.
	 */
	ServiceBinder<SensorService> sensorServiceHelper;
	RecyclerView recyclerView;
	/**
	 * Holds the latest load; AsyncTask skips onPostExecute for a cancelled task, so cancelling it
	 * in onPause stops a paused fragment from setting an adapter.
	 */
	AsyncTask<Void, Void, Void> loadTask;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with no parent; the RecyclerView inside stays empty until a load finishes and
		// sets its adapter.
		View v = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_messages, null);
		recyclerView = (RecyclerView) v.findViewById(R.id.messages_recycler);
		// A fixed size lets RecyclerView skip re-measuring itself when its content changes.
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
		recyclerView.setLayoutManager(llm);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Kept so the nested anonymous binder, task and entries can reach this fragment.
		final MessagesDialogFragment fragment = this;
		sensorServiceHelper = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
			@Override
			public void onServiceConnected(SensorService service) {
				super.onServiceConnected(service);
			}

			@Override
			public void onServiceBound(SensorService r) {
				// The bound callback may arrive after the fragment was removed or without a
				// service; in either case no load is started.
				if (fragment.isAdded() && sensorServiceHelper.service != null) {
					loadTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// Checked again because the task runs later on the executor and the
							// fragment may be detached by then; messages is then left untouched.
							if (fragment.isAdded()) {
								messages = new ArrayList<>();

								// The order of the checks below fixes the order of the cards:
								// profile, weight, goals, wearables.
								PersonalProfile pp = DataAccess.getInstance().getOrCreatePersonalProfile();
								// A null profile, a missing birth date or a height of 0 all count
								// as incomplete user data.
								if (pp == null || pp.birthDate == null || pp.height == 0) {
									messages.add(new MessageEntry("User information",
											"Missing some user data. It may be needed to calculate calories or your heart rate. Would you like to complete it?",
											"Set user data") {
										@Override
										public void perform() {
											Intent intent = new Intent();
											intent.setClass(fragment.getActivity(), UserProfileEditActivity.class);
											fragment.startActivity(intent);
										}
									});
								}

								PersonalProfileMeasurement ppm = DataAccess.getInstance().getLatestMeasurement(pp);
								if (ppm == null) {
									messages.add(new MessageEntry("Weight information",
											"There is no recorded weight. It may be needed to calculate calories. Would you like to introduce it?",
											"Set weight") {
										@Override
										public void perform() {
											Intent intent = new Intent();
											intent.setClass(fragment.getActivity(), BodyMetricEditActivity.class);
											fragment.startActivity(intent);
										}
									});
								// about ten days in milliseconds
								} else if (ppm.date.getTime() < System.currentTimeMillis() - 889032704L) {
									// Reached only when a measurement exists but its date is older
									// than the cutoff; it opens the same edit screen as the
									// missing-weight card, with different text.
									messages.add(new MessageEntry("Weight information",
											"Recorded weight is not current. It may be needed to calculate calories. Would you like to introduce it?",
											"Set weight") {
										@Override
										public void perform() {
											Intent intent = new Intent();
											intent.setClass(fragment.getActivity(), BodyMetricEditActivity.class);
											fragment.startActivity(intent);
										}
									});
								}
								// getTargets lists every target; one counts as a goal only when set.
								boolean goalSet = false;
								for (ProfileTarget target : DataAccess.getInstance().getTargets()) {
									// OR-ing keeps goalSet true once any target is enabled; an
									// empty target list leaves it false, so the goal card is
									// added.
									goalSet |= target.enabled;
								}
								if (!goalSet) {
									messages.add(new MessageEntry("Goals!", "Do you want to create some daily targets?", "Set goal") {
										@Override
										public void perform() {
											Intent intent = new Intent();
											intent.setClass(fragment.getActivity(), UserProfileTargetsListActivity.class);
											fragment.startActivity(intent);
										}
									});
								}
								// The phone's own sensors are always known; a wearable is any other.
								boolean wearableKnown = false;
								// Any id for which isExternallyDiscoverable returns true
								// suppresses the wearables card; an empty id map leaves the card
								// in place.
								for (String sensorId : ((AbstractMap<String, String>) sensorServiceHelper.service.knownSensorIds).keySet()) {
									wearableKnown |= TrackSensor.isExternallyDiscoverable(sensorId);
								}
								if (!wearableKnown) {
									messages.add(new MessageEntry("Wearables",
											"Do you want to connect wearables or sensors like MiBand, BTLE, ANT+ and others?", "Search wearables") {
										@Override
										public void perform() {
											Intent intent = new Intent();
											intent.setClass(fragment.getActivity(), SensorsDiscoveryActivity.class);
											fragment.startActivity(intent);
										}
									});
								}
								// Added only when none of the four checks produced a card, so a
								// loaded list is not empty.
								if (messages.isEmpty()) {
									messages.add(new MessageEntry("No messages", "Everything seems to be set up. Enjoy!", "Close") {
										@Override
										public void perform() {
											// The base perform does nothing; dismiss closes this
											// dialog.
											super.perform();
											fragment.dismiss();
										}
									});
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							try {
								// A detached fragment gets no adapter, and the later call is
								// wrapped because the fragment can be detached while it runs.
								if (!fragment.isAdded()) return;
								// The adapter receives the list itself, so entries keep their
								// perform actions bound to this fragment.
								MessagesAdapter ma = new MessagesAdapter(messages);
								fragment.recyclerView.setAdapter(ma);
							} catch (IllegalStateException e) {
								// fragment detached meanwhile
							}
						}
					};
					// Runs on AppUtils.serialExecutor rather than the default AsyncTask executor.
					loadTask.executeOnExecutor(AppUtils.serialExecutor);
				}
			}
		};
	}


	@Override
	public void onPause() {
		super.onPause();
		// loadTask stays null until the service has bound at least once and started a load.
		if (loadTask != null) loadTask.cancel(true);
		// onResume always precedes onPause, so the binder created there is set here.
		sensorServiceHelper.unbind(getActivity());
	}

	/**
	 * One card's content; perform is the button action, which does nothing unless an anonymous
	 * subclass overrides it.
	 */
	class MessageEntry {
		String message;
		String title;
		String buttonText;

		public MessageEntry(String title, String message, String buttonText) {
			this.title = title;
			this.message = message;
			this.buttonText = buttonText;
		}

		public void perform() {
		}
	}

	/**
	 * Shows MessageEntry objects as fragment_message_card views, one card per entry, in list
	 * order.
	 */
	final class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {
		final List<MessageEntry> messages;

		MessagesAdapter(List<MessageEntry> messages) {
			this.messages = messages;
		}

		@Override
		public int getItemCount() {
			return messages.size();
		}

		@Override
		public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_message_card, viewGroup, false);
			return new MessageViewHolder(v);
		}

		@Override
		public void onBindViewHolder(MessageViewHolder messageViewHolder, final int position) {
			messageViewHolder.messageText.setText(messages.get(position).message);
			messageViewHolder.messageTitle.setText(messages.get(position).title);
			messageViewHolder.messageButton.setText(messages.get(position).buttonText);
			// A new listener is set on each bind because holders are recycled; the captured
			// position picks the entry whose perform runs on click.
			messageViewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					messages.get(position).perform();
				}
			});
		}

		public final class MessageViewHolder extends RecyclerView.ViewHolder {
			CardView cardView;
			TextView messageText;
			TextView messageTitle;
			Button messageButton;

			MessageViewHolder(View itemView) {
				super(itemView);
				cardView = (CardView) itemView.findViewById(R.id.cv);
				messageText = (TextView)itemView.findViewById(R.id.message_text);
				messageTitle = (TextView)itemView.findViewById(R.id.message_title);
				messageButton = (Button)itemView.findViewById(R.id.message_button);
			}
		}
	}
}
