/*
 * Shows the operations of one tracked sensor and queues the chosen one on that sensor's manager.
 * On resume it reads the sensor id from the arguments and binds to SensorService; once bound it
 * looks the sensor up, fills the list from sensorManager.getOperations and registers itself as a
 * SensorListener. Each onSensor callback repeats the lookup on the main thread, replacing the
 * adapter or dismissing the dialog when the sensor is gone. Pausing unbinds, and the binder's
 * unbound hook removes the listener.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.gliderun.domain.service.ble.BtleCommand;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.view.util.Toaster;

import java.util.List;

/**
 * Dialog listing the operations offered by the sensor named in the "com.torrolix.and.gliderun.id"
 * argument. Picking one queues it on that sensor's manager.
 */
public class SensorOperationsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, SensorListener {
	public static final String TAG = SensorOperationsDialogFragment.class.getSimpleName();
	private ListView operationList;
	private String sensorId;
	private ServiceBinder<SensorService> sensorServiceHelper;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_sensor_operations, null);
		operationList = (ListView) v.findViewById(R.id.sensor_operation_list);
		// The negative button has no listener, so it just closes the dialog; operationList stays
		// empty until the service binds.
		return (new AlertDialog.Builder(getActivity())).setNegativeButton(R.string.general_close, null).setView(v).create();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume, so the id is set before the binder callbacks or onItemClick call
		// findSensorState.
		sensorId = ArgumentReader.getStringArgument("com.torrolix.and.gliderun.id", this);
		sensorServiceHelper = new ServiceBinder<SensorService>(SensorService.class, this.getActivity()) {
			@Override
			public void onServiceConnected(SensorService service) {
				super.onServiceConnected(service);
				service.addSensorListener(SensorOperationsDialogFragment.this);
			}

			@Override
			public void onServiceBound(SensorService s) {
				// A sensor the service no longer knows closes the dialog; a null operation list
				// leaves the current adapter unchanged.
				if (isAdded() && sensorServiceHelper.service != null) {
					TrackSensor sensor = findSensorState(sensorServiceHelper.service);
					if (sensor == null) {
						dismiss();
					} else {
						List<BtleCommand> operations = sensor.sensorManager.getOperations();
						if (operations != null) {
							operationList.setAdapter(new SelectableArrayAdapter(SensorOperationsDialogFragment.this.getActivity(), R.layout.list_item_sensor_operation, operations) {
								@Override
								public void bindView(View v, Object obj, int position) {
									BtleCommand operation = (BtleCommand) obj;
									TextView tv = (TextView) v.findViewById(R.id.sensor_operation_name);
									tv.setText(operation.getLabel());
								}
							});
						}
					}
				}
				// Registered even when the fragment is not added; onSensor filters such cases with
				// its own isAdded check.
				s.addSensorListener(SensorOperationsDialogFragment.this);
			}

			@Override
			public void onServiceUnbound(SensorService service) {
				service.removeSensorListener(SensorOperationsDialogFragment.this);
			}
		};
		// Clicks made before the service binds are ignored, because onItemClick returns early
		// without a service.
		operationList.setOnItemClickListener(this);
	}

	/**
	 * Returns null when no id was given, when there is no service, or when the service does not
	 * know the id.
	 */
	private TrackSensor findSensorState(SensorService service) {
		if (sensorId == null || service == null) return null;
		TrackSensor sensor = service.findSensor(sensorId);
		if (sensor == null) {
			return null;
		}
		return sensor;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		if (sensorServiceHelper == null) return;
		SensorService service = sensorServiceHelper.service;
		if (service == null) return;
		// The adapter holds the BtleCommand list from getOperations, so the item at pos is the
		// command shown in that row.
		BtleCommand op = (BtleCommand) operationList.getAdapter().getItem(pos);

		// Looked up again at click time because the sensor may have left the service after the
		// list was built.
		TrackSensor sensor = findSensorState(service);
		if (sensor == null) return;
		// The manager turns the command into an operation and queues it; the toast confirms the
		// push, not its outcome.
		SensorOperation operation = sensor.sensorManager.createOperation(op);
		sensor.sensorManager.pushOperation(operation);
		Toaster.showToast("Push op " + op.getLabel());
	}

	@Override
	public void onPause() {
		super.onPause();
		sensorServiceHelper.unbind(this.getActivity());
	}

	@Override
	public void onSensor(SensorService sensorService) {
		// Posted to the main looper because the view changes and dismiss below must run on the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The post may run after detach or unbind, in which case nothing is refreshed.
				if (!isAdded() || sensorServiceHelper.service == null) return;
				TrackSensor sensor = findSensorState(sensorServiceHelper.service);
				if (sensor == null) {
					dismiss();
				} else {
					List<BtleCommand> operations = sensor.sensorManager.getOperations();
					if (operations != null) {
						operationList.setAdapter(new SelectableArrayAdapter(SensorOperationsDialogFragment.this.getActivity(), R.layout.list_item_sensor_operation, operations) {
							@Override
							public void bindView(View v, Object obj, int position) {
								BtleCommand operation = (BtleCommand) obj;
								TextView tv = (TextView) v.findViewById(R.id.sensor_operation_name);
								tv.setText(operation.getLabel());
							}
						});
					}
				}
			}
		});
	}
}
