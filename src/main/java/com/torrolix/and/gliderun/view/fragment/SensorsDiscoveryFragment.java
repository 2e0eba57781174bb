/*
 * Shows the sensors found by a bound SensorService and lets the user start a discovery scan,
 * connect to or open a sensor by tapping it, and add a sensor or change its type through an
 * address dialog. onResume creates the ServiceBinder and onPause unbinds it; once connected, the
 * fragment registers itself as toggle and sensor listener. Those service callbacks post
 * updateViewState to the main thread, which rebuilds the status line and the list adapter from the
 * service's current state. Checked list rows are saved with the instance state and reapplied once,
 * after the service is bound.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SensorActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.SensorReconnectTask;
import com.torrolix.and.gliderun.domain.service.ToggleListener;
import com.torrolix.and.gliderun.domain.service.SensorListener;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.Sensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.util.SparseBooleanArrayParcelable;
import com.torrolix.and.gliderun.view.widget.CheckableListAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.util.permission.PermissionHelper;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

import java.util.List;

/**
 * Serves as its own listener for swipe refresh, search queries, the floating button, list taps and
 * the service's toggle and sensor events.
 */
public class SensorsDiscoveryFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener, ToggleListener, SensorListener, ListFragmentCallbacks {

    private static final String tag = "SensorsDiscoveryFragment";
    private static final String filterKey = tag + "filter";
    /**
     * Bundle key for the checked-row positions written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String selectionKey = tag + "selection";
    /**
     * Replaced with a new binder on every onResume; its service field stays null until binding
     * completes, so each caller checks it before use.
     */
    private ServiceBinder<SensorService> serviceHolder;
    private ListView sensorList;
    private TextView stateMessage;
    /**
     * Holds a selection restored from saved state until onServiceBound applies it; set to null
     * afterwards so it is applied only once.
     */
    private SparseBooleanArray checkedItems;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton addButton;
    /**
     * Read from app settings on each resume, defaulting to false; it controls the known-sensor
     * marker in each row.
     */
    private boolean operationsEnabled;

    /**
     * Builds a fresh adapter over the given list; updateViewState calls this on every refresh
     * rather than updating an existing adapter.
     */
    private SelectableArrayAdapter<TrackSensor> createAdapter(final List<TrackSensor> data) {

        return new SelectableArrayAdapter<TrackSensor>(getActivity(), R.layout.list_item_sensor_discovery, data) {

            @Override
            public void bindView(View view, TrackSensor value, int position) {
                StringBuilder text = new StringBuilder();
                TextView dataText = (TextView) view.findViewById(R.id.list_item_sensor_data);
                TextView familyText = (TextView) view.findViewById(R.id.list_item_sensor_family);
                ImageView state = (ImageView) view.findViewById(R.id.list_item_sensor_state);

                // Each capability icon is shown only when the row has a sensor manager and that
                // manager reports the matching support flag; with a null manager, all of them are
                // hidden.
                Sensor sensorManager = value.sensorManager;
                ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_location), sensorManager != null && sensorManager.supportsTemperature());
                ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_pedometer), sensorManager != null && sensorManager.supportsSpeed());
                ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_heart_rate), sensorManager != null && sensorManager.supportsPower());
                ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_cadence), sensorManager != null && sensorManager.supportsCadence());
                ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_orientation), sensorManager != null && sensorManager.supportsCalories());
                ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_power), sensorManager != null && sensorManager.supportsHeartRate());
                // The altitude icon is hidden in every row.
                ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_altitude), false);

                SensorState aux = value.getSensorState();
                int res = aux.iconRes;
                // The NO state has no icon of its own here, so it is drawn with the disconnected
                // icon.
                if (aux.equals(SensorState.NO))
                    res = SensorState.DISCONNECTED.iconRes;

                // State
                state.setImageDrawable(SensorsDiscoveryFragment.this.getResources().getDrawable(res));

                // Data available
                text.append("<big>").append(value.getTrackSensorManagerLabel(SensorsDiscoveryFragment.this.getActivity())).append("</big>");
                text.append("<br/>");
                // Description is optional; a null one leaves just the address followed by a space
                // inside the small text.
                text.append("<small>" + value.address + " " + (value.description != null ? value.description : "") + "</small>");
                // The known-sensor marker appears only with sensor operations enabled, and only
                // for Sensor managers.
                if (operationsEnabled && value.sensorManager instanceof Sensor) {
                    // Asks the bound service whether this id is known, giving text such as
                    // "[kn=true]"; this dereferences serviceHolder.service, which rows only reach
                    // after updateViewState has confirmed it is non-null.
                    text.append("<small> [kn=").append(serviceHolder.service.isKnownSensor(value.getId())).append("]</small>");
                }
                // The row text is built as HTML so the label renders large and the address line
                // small.
                dataText.setText(Html.fromHtml(text.toString()));
                familyText.setText(String.valueOf(value.getSensorFamily()));

            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // A click on the floating action button starts a scan, just like a swipe refresh.
        startScan();
    }

    /**
     * Does nothing until the service is bound; otherwise it shows the refresh spinner and hides
     * the add button before discovery starts, and updateViewState reverses both once the service
     * reports discovery has ended.
     */
    private void startScan() {
        if (serviceHolder == null) return;
        final SensorService sensorService = serviceHolder.service;
        if (sensorService == null) return;

        refreshLayout.setRefreshing(true);
        ViewUtils.setFabVisible(addButton, false);

        // startDiscovery runs off the main thread on the app's serial executor, so overlapping
        // scan requests run one after another instead of concurrently.
        new AsyncTask<Void, Void, Void>() {
            private Void discover() {
                sensorService.startDiscovery();
                return null;
            }

            @Override
            protected Void doInBackground(Void[] params) {
                return discover();
            }
        }.executeOnExecutor(AppUtils.serialExecutorD);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Needed so onOptionsItemSelected receives the add-sensor action.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_sensor_discovery, container, false);

        sensorList = (ListView) view.findViewById(R.id.sensor_discovery_list);
        stateMessage = (TextView) view.findViewById(R.id.sensor_discovery_state_message);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(this);

        addButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        addButton.setOnClickListener(this);

        // This is kept until the service is bound and is then applied to the list once.
        if (savedInstanceState != null)
            checkedItems = (SparseBooleanArray) savedInstanceState.getParcelable(selectionKey);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (serviceHolder == null) return;
        SensorService service = serviceHolder.service;
        if (service == null) return;

        // The adapter row may be a discovered copy, so the service is asked for its stored sensor
        // with the same id.
        TrackSensor item = (TrackSensor) sensorList.getAdapter().getItem(position);

        TrackSensor realSensor = service.findSensor(item.getId());
        if (realSensor != null) {
            // A stored sensor that is not connected, connecting or active is saved and reconnected
            // before its detail screen opens; one already in any of those three states just opens
            // the screen.
            if (!realSensor.getSensorState().equals(SensorState.CONNECTED)
                    && !realSensor.getSensorState().equals(SensorState.CONNECTING)
                    && !realSensor.getSensorState().equals(SensorState.ACTIVE)) {
                service.saveSensor(realSensor);
                service.reconnectSensor(realSensor);

                Intent intent = new Intent();
                intent.setClass(getActivity(), SensorActivity.class);
                // SensorActivity receives the sensor's id under this extra key.
                intent.putExtra("com.torrolix.and.gliderun.id", item.getId());
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SensorActivity.class);
                intent.putExtra("com.torrolix.and.gliderun.id", item.getId());
                startActivity(intent);
            }
        } else {
            // A sensor the service does not yet know is saved and connected, with a toast instead
            // of opening the detail screen.
            Toaster.postToast(getString(R.string.sensors_discovery_connect, item.address));
            service.saveSensor(item);
            service.connectSensor(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.action_sensor_add: {
                // Opens the dialog empty, with no address or type pre-filled.
                showSensorDialog(null);
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null sensor gives an empty dialog for adding; a non-null one, from a long press, pre-fills
     * its address and selects its manager type in the spinner.
     */
    private void showSensorDialog(TrackSensor sensor) {
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_sensor_add, (ViewGroup) getView(), false);

        // Set up the input
        final EditText input = (EditText) dialogView.findViewById(R.id.input);
        final Spinner typeSpinner = (Spinner) dialogView.findViewById(R.id.sensor_type);

        dialogBuilder.setView(dialogView);

        if (sensor != null) {
            ViewUtils.setValue(input, sensor.address);

            ViewUtils.selectString(typeSpinner, sensor.sensorManagerName, ApplicationHolder.application.getResources().getStringArray(R.array.sensor_types_values));
        }

        dialogBuilder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Addresses are upper-cased before the id is built, so "aa:bb" and "AA:BB" give
                // the same id; an empty entry closes the dialog with no change.
                String address = input.getText().toString().toUpperCase();

                if (address.isEmpty()) return;
                SensorService service = serviceHolder.service;

                TrackSensor existingSensor;
                // Sensors added here always use the BTLE family, so the id lookup only matches
                // BTLE sensors with that address.
                ConnectionType sensorFamily = ConnectionType.BTLE;
                String id = TrackSensor.createId(sensorFamily, address);
                existingSensor = service.findSensor(id);
                String sensorManagerName = ViewUtils.getSelectedValue(typeSpinner, ApplicationHolder.application.getResources().getStringArray(R.array.sensor_types_values));

                // For a new address, a sensor marked for tracking with the chosen manager type is
                // saved and connected; for an existing one, only its manager type is updated and
                // it is reconnected on a separate thread.
                if (existingSensor == null) {
                    final TrackSensor newSensor = new TrackSensor();
                    newSensor.address = address;
                    newSensor.sensorFamily = sensorFamily;
                    newSensor.useForTracking = true;
                    newSensor.sensorManagerName = sensorManagerName;

                    service.saveSensor(newSensor);
                    service.connectSensor(newSensor);
                } else {
                    SensorService.updateSensorManager(existingSensor.getId(), sensorManagerName);
                    new Thread(new SensorReconnectTask(service, existingSensor, sensorManagerName)).start();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final android.support.v7.app.AlertDialog addDialog = dialogBuilder.create();
        // The dialog's attributes are copied and set to wrap content; they are applied after show,
        // since the window attributes are set once the dialog is displayed.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(addDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        addDialog.show();
        addDialog.getWindow().setAttributes(params);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the binder created in onResume, so each resume binds once and each pause
        // unbinds once.
        serviceHolder.unbind(getActivity());
    }

    @Override
    public final boolean onQueryTextChange(String unused) {
        // Any change to the search text refreshes the whole view; the query text itself is not
        // used for filtering.
        updateViewState();
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String unused) {
        updateViewState();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bluetooth permission is requested on every resume, before binding to the service.
        PermissionHelper.requestBluetooth(getActivity());

        operationsEnabled = AppSettings.getBoolean2("sensor_operations_enabled", false);

        serviceHolder = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public void onServiceConnected(SensorService service) {
                super.onServiceConnected(service);
                service.addToggleListener(SensorsDiscoveryFragment.this);
                service.addSensorListener(SensorsDiscoveryFragment.this);
            }

            @Override
            public void onServiceBound(SensorService service) {
                // The first refresh happens here, since updateViewState returns early while no
                // service is bound.
                updateViewState();

                // Restore the selection saved with the instance state
                if (sensorList != null && checkedItems != null && checkedItems.size() > 0) {
                    final int size = checkedItems.size();
                    for (int i = 0; i < size; i++) {

                        final int key = checkedItems.keyAt(i);
                        final boolean value = checkedItems.valueAt(i);
                        // Keys are list positions, so the restored selection assumes the rebuilt
                        // list has the same order as when it was saved.
                        sensorList.setItemChecked(key, value);

                    }
                    checkedItems = null;
                }
            }

            @Override
            public void onServiceUnbound(SensorService service) {
                // Removes both listeners added in onServiceConnected so the service stops calling
                // back into this fragment once it is unbound.
                service.removeSensorListener(SensorsDiscoveryFragment.this);
                service.removeToggleListener(SensorsDiscoveryFragment.this);
            }
        };

        sensorList.setOnItemClickListener(this);
        sensorList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens the add dialog pre-filled with that row's sensor so its type
                // can be changed.
                CheckableListAdapter adapter = (CheckableListAdapter) sensorList.getAdapter();
                showSensorDialog((TrackSensor) adapter.getItem(position));
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (sensorList != null) {

            CheckableListAdapter adapter = (CheckableListAdapter) sensorList.getAdapter();
            // Saves only when at least one row is checked, so an empty selection leaves the key
            // absent and nothing is restored.
            if (adapter != null && adapter.getCheckedItemCount() > 0)
                state.putParcelable(selectionKey, new SparseBooleanArrayParcelable(adapter.getCheckedItemPositions()));

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds the status line and the list from the service; it returns early if the fragment is
     * detached or the service is not bound.
     */
    protected final void updateViewState() {
        if (!isAdded()) {
            return;
        }
        SensorService aux = serviceHolder.service;
        if (aux == null) return;

        final SensorService service = aux;
        final boolean discovering = service.discovering.get();
        final boolean busy = service.isBusyConnecting();
        final StringBuilder mainMessage = new StringBuilder();
        // During discovery the spinner is turned on and the add button hidden if not already; when
        // discovery ends they are switched back, but only if the spinner was still showing.
        if (discovering) {
            if (!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
                ViewUtils.setFabVisible(addButton, false);
            }
            mainMessage.append(getString(R.string.sensors_discovering_now));
        } else {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);

                ViewUtils.setFabVisible(addButton, true);
            }

            // When not discovering and busy connecting, the warning is left out while stop-on-find
            // is enabled, so the line starts with a space followed by the busy and connecting
            // strings; with stop-on-find off, the warning comes first.
            if (busy) {
                if (!SensorService.isStopOnFind())
                    mainMessage.append(getString(R.string.sensors_discovery_warn));
                mainMessage.append(" " + getString(R.string.general_busy) + " " + getString(R.string.sensor_state_connecting));
            } else {
                mainMessage.append(getString(R.string.sensors_discovery_warn));
            }
        }

        mainMessage.append("<br/>");
        mainMessage.append("<small><small>");

        // Appends one tag per radio type; for example, BT on, BTLE on with the legacy scan and
        // both ANT types off gives "[BT][BTle LEGACY]". ANT types add nothing when disabled.
        if (service.isConnectionEnabled(ConnectionType.BT))
            mainMessage.append("[BT]");
        else
            mainMessage.append("[NO BT]");

        if (service.isConnectionEnabled(ConnectionType.BTLE)) {
            if (SensorService.useLegacyLeScan())
                mainMessage.append("[BTle LEGACY]");
            else
                mainMessage.append("[BTle]");
        } else
            mainMessage.append("[NO BTle]");

        if (service.isConnectionEnabled(ConnectionType.ANT))
            mainMessage.append("[ANT]");

        if (service.isConnectionEnabled(ConnectionType.ANT2))
            mainMessage.append("[ANT+]");

        mainMessage.append("</small></small>");

        stateMessage.setText(Html.fromHtml(mainMessage.toString()));

        List<TrackSensor> data = service.discoveredSensorList();

        View view = this.getView();
        if (view != null) {

            // The list's own state, including its scroll position, is saved before the adapter is
            // swapped and restored afterwards, so rebuilding the list on each update does not
            // reset the user's place.
            Parcelable savedState = sensorList.onSaveInstanceState();
            sensorList.setAdapter(createAdapter(data));
            sensorList.onRestoreInstanceState(savedState);

        }


    }


    @Override
    public final void onToggle(boolean enabled, boolean scanning) {
        // Service callbacks can arrive off the main thread, so the refresh is posted to the main
        // looper instead of run directly.
        postStateUpdate();
    }

    private void postStateUpdate() {
        // A new Handler is created per post; several callbacks in a row each queue their own full
        // refresh.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateViewState();
            }
        });
    }

    @Override
    public final void onSensor(SensorService service) {
        postStateUpdate();
    }

    @Override
    public final void onDataCleared() {
    }

    @Override
    public final void onDataRefreshed() {
        // A data refresh from the service starts a new discovery scan rather than only redrawing.
        startScan();
    }

    @Override
    public void onRefresh() {
        // A swipe on the list starts a discovery scan, with the same effect as the floating
        // button.
        startScan();
    }
}
