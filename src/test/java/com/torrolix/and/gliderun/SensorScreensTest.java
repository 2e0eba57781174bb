/*
 * Robolectric tests that drive the sensor screens while SimulatedBand plays a GetFit band: paired
 * or only nearby, and told when to accept a connection. Each test seeds AppSettings or the band
 * before AndroidHost.install(), then reaches screens as a user would, through the drawer, a
 * floating button or menu items. Each started activity is built from the intent the previous
 * screen queued. Results are read back from AppSettings, from the SensorService via SimulatedBand,
 * or from private listener maps by reflection. tearDown restores the default locale that one test
 * changes.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.ble.GenericBleSensor;
import com.torrolix.and.gliderun.domain.service.ble.GetFitGenericSensor;
import com.torrolix.and.gliderun.domain.service.ble.Id107HrSensor;
import com.torrolix.and.gliderun.domain.service.ble.MiScaleSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.domain.service.settings.Options;
import com.torrolix.and.gliderun.view.fragment.PreferencesFragment;
import com.torrolix.and.gliderun.view.fragment.SensorsSetupListFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.SensorOperationsDialogFragment;
import com.torrolix.and.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The sensor screens with a GetFit band the phone has paired: the drawer's Sensors list, and the
 * band's own screen with its alarms and its disconnect, the discovery screen's scan and the sensor
 * preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    /** Enabled, not repeating, Monday to Friday, 7:30, not smart (as the alarm screen stores it). */
    private static final String WEEKDAYS_0730 = "true,false,true,true,true,true,true,false,false,7,30,false";
    /**
     * A disabled alarm in the same format: fields 9 and 10 hold the hour and minute, as the save
     * test reads them.
     */
    private static final String OFF_2215 = "false,true,true,true,true,true,true,true,true,22,15,false";
    /**
     * Captured when the test instance is created, before any test body runs, so tearDown can
     * restore it.
     */
    private final Locale locale = Locale.getDefault();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the band's SensorActivity with SimulatedBand.ID under the package-prefixed id extra,
     * then drains the looper.
     */
    private static SensorActivity openBandScreen() {
        Intent intent = new Intent().putExtra("com.torrolix.and.gliderun.id", SimulatedBand.ID);
        SensorActivity activity = Robolectric.buildActivity(SensorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Reaches the alarm screen the way a user does: the band screen's alarm item queues an intent,
     * and that intent builds SensorAlarmActivity, so the screen gets whatever extras the band
     * screen sets.
     */
    private static SensorAlarmActivity openAlarmScreen() {
        SensorActivity bandScreen = openBandScreen();
        shadowOf(bandScreen).clickMenuItem(R.id.action_sensor_alarm);
        Intent alarms = shadowOf(bandScreen).getNextStartedActivity();
        SensorAlarmActivity activity = Robolectric.buildActivity(SensorAlarmActivity.class, alarms).setup().get();
        idle();
        return activity;
    }

    /** Clears the field and types the keys into it, as on a hardware keyboard. */
    private static void type(EditText field, int... keyCodes) {
        // Clearing first makes the keys replace the old text rather than append to it.
        field.setText("");
        field.requestFocus();
        for (int keyCode : keyCodes) {
            // Each key is sent as a down and then an up event, like a physical key press, so the
            // field's key handling sees letters and digits alike.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    @After
    public void tearDown() {
        // Puts back the locale captured in the field, so the Locale.KOREA set by the alarm test
        // does not carry into later tests.
        Locale.setDefault(locale);
    }

    /** The app's start, then the drawer's Sensors item. */
    private static SensorsSetupListFragment openSensorsList() {
        // The host is not installed here; callers install it beforehand.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Every drawer row whose fragmentClass is SensorsSetupListFragment is clicked; the loop
        // does not stop at the first match.
        for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
            if (((NavItem) drawer.getAdapter().getItem(position)).fragmentClass == SensorsSetupListFragment.class) {
                drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            }
        }
        idle();

        // The fragment is matched by type alone, without an isAdded check; if none matches, the
        // AssertionError fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SensorsSetupListFragment) return (SensorsSetupListFragment) fragment;
        }
        throw new AssertionError("the Sensors list is shown");
    }

    /** The Sensors list's add button opens the discovery screen. */
    private static ActivityController<SensorsDiscoveryActivity> openDiscovery(SensorsSetupListFragment list) {
        // The started intent is popped from the list's own activity, and the controller is
        // returned so the caller can take the screen through pause, stop and destroy.
        list.getView().findViewById(R.id.floating_action_button).performClick();
        Intent intent = shadowOf(list.getActivity()).getNextStartedActivity();
        ActivityController<SensorsDiscoveryActivity> screen = Robolectric.buildActivity(SensorsDiscoveryActivity.class, intent).setup();
        idle();
        return screen;
    }

    @Test
    public void theSensorsListShowsTheKnownSensorsWhenItOpens() throws Exception {
        SimulatedBand band = SimulatedBand.paired();
        AndroidHost.install();
        // The band's connection is awaited before the list is opened.
        band.awaitConnection();
        SensorsSetupListFragment list = openSensorsList();
        ListAdapter rows = list.getListAdapter();
        boolean bandShown = false;
        // A null adapter skips the loop and fails the assertion, as does a list without the band's
        // id.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            bandShown |= SimulatedBand.ID.equals(((TrackSensor) rows.getItem(i)).getId());
        }
        assertTrue("the band is listed", bandShown);
    }

    /**
     * A scan finds a GetFit band, an ID107 HR, a BLE heart-rate sensor and a Mi Scale; the
     * discovery screen, opened again, lists them at once, and each tapped becomes a sensor of its
     * own class; the band connects.
     */
    @Test
    public void aScanSetsEachFoundDeviceUpAsItsOwnClass() throws Exception {
        SimulatedBand band = SimulatedBand.nearby();
        AndroidHost.install();
        SensorsSetupListFragment list = openSensorsList();
        ActivityController<SensorsDiscoveryActivity> screen = openDiscovery(list);
        // The discovery screen's own floating button starts the scan; the wait polls until the
        // shadow LE scanner holds a callback.
        screen.get().findViewById(R.id.floating_action_button).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        SimulatedBand.waitFor("the BLE scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // LinkedHashMap keeps insertion order, so the expected classes below line up with the
        // addresses: GetFit, ID107, generic BLE, Mi Scale.
        Map<String, String> found = new LinkedHashMap<>();
        found.put(SimulatedBand.ADDRESS, "GETFIT 2.0");
        found.put("D0:11:22:33:44:55", "ID107 HR");
        found.put("E0:11:22:33:44:55", "Polar H10 1A2B3C4D");
        found.put("88:0F:10:12:34:56", "MI_SCALE");
        // Each device is named and typed LE on its shadow, then reported to every registered
        // callback with RSSI -60 and a null scan record, so its name and address are all it
        // offers.
        for (Map.Entry<String, String> device : found.entrySet()) {
            BluetoothDevice d = adapter.getRemoteDevice(device.getKey());
            shadowOf(d).setName(device.getValue());
            shadowOf(d).setType(BluetoothDevice.DEVICE_TYPE_LE);
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(d, null, -60, System.nanoTime()));
            }
        }
        // The first discovery screen is taken through its whole teardown before a second one
        // opens, so the next check shows whether found devices outlive the screen.
        screen.pause().stop().destroy();

        ListView rows = (ListView) openDiscovery(list).get().findViewById(R.id.sensor_discovery_list);
        assertNotNull("the found devices are listed as the screen opens", rows.getAdapter());
        List<Class<?>> classes = new ArrayList<>();
        // Rows are matched by address in the map's order, so the recorded classes follow the map
        // whatever order the list shows; a device missing from the list shortens the result and
        // fails the comparison.
        for (String address : found.keySet()) {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                TrackSensor row = (TrackSensor) rows.getAdapter().getItem(i);
                if (!row.address.equals(address)) continue;
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                classes.add(row.sensorManager.getClass());
            }
        }
        assertEquals(Arrays.asList(GetFitGenericSensor.class, Id107HrSensor.class, GenericBleSensor.class, MiScaleSensor.class), classes);
        // Only after all four are set up does the band accept; the service's sensor for the band's
        // id is then polled until it reports connected.
        band.acceptConnection();
        TrackSensor getFit = SimulatedBand.sensorService().findSensor(SimulatedBand.ID);
        SimulatedBand.waitFor("the band's connection", () -> getFit.getSensorState().connected);
    }

    /**
     * Preferences > Sensor shows BLE discovery and the start-up scan as the services read them, on:
     * at the next start a band known by its address, not bonded, is set up again and a scan keeps it.
     */
    @Test
    public void visitingTheSensorPreferencesLeavesBleAndTheStartUpScanOnAndTheBandStays() throws Exception {
        SimulatedBand band = SimulatedBand.nearby();
        // The band is known by id and name only, through the comma-ended known-id list, while
        // SimulatedBand.nearby() leaves it unbonded.
        AppSettings.putString("sensor.known.ids", SimulatedBand.ID + ",");
        AppSettings.putString(SimulatedBand.ID + ".name", "GetFit");
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesFragment root = (PreferencesFragment) preferences.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Index 2 of the root screen is Sensor; its started intent builds
        // PreferencesSensorActivity, and building it is the whole visit.
        root.getPreferenceScreen().onItemClick(null, null, 2, 0); // Sensor
        Robolectric.buildActivity(PreferencesSensorActivity.class, shadowOf(preferences).getNextStartedActivity()).setup();
        idle();

        // The next start.
        AndroidHost.install();
        // The host is installed only after the visit, acting as the next start; the band accepts
        // at once and the wait polls until the service has a sensor for its id.
        band.acceptConnection();
        SensorService service = SimulatedBand.sensorService();
        SimulatedBand.waitFor("the band set up at the start", () -> service.findSensor(SimulatedBand.ID) != null);
        // A scan round, to its end.
        service.startDiscovery();
        service.stopDiscovery(false);
        assertNotNull("the band after a scan", service.findSensor(SimulatedBand.ID));
    }

    @Test
    public void theAlarmScreenSavesTheStoredAlarmsANewAlarmAsSuggestedAndOnlyTheBandsSlots() throws Exception {
        // A 12-hour locale whose times open with the half of the day ("a h:mm:ss"): a suggested
        // time read as "h:mm" would save as another time at any hour.
        Locale.setDefault(Locale.KOREA);
        SimulatedBand band = SimulatedBand.paired();
        // Slots 0 and 1 are seeded under alarm.<slot>.<id>; slot 2 stays empty, so the screen
        // suggests a time for it.
        AppSettings.putString("alarm.0." + SimulatedBand.ID, WEEKDAYS_0730);
        AppSettings.putString("alarm.1." + SimulatedBand.ID, OFF_2215);
        AndroidHost.install();
        band.awaitConnection();

        SensorAlarmActivity activity = openAlarmScreen();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        View first = screen.findViewById(R.id.sensor_alarm0_container);
        // Stored hour 7 and minute 30 are shown as 7:30, with no leading zero.
        assertEquals("7:30", ((EditText) first.findViewById(R.id.sensor_alarm_time)).getText().toString());
        // A GetFit band has three slots: the fourth row is not shown.
        assertEquals(View.GONE, screen.findViewById(R.id.sensor_alarm3_container).getVisibility());
        // The third slot holds no alarm: the screen suggests one, in the locale's time.
        String suggested = ((EditText) screen.findViewById(R.id.sensor_alarm2_container).findViewById(R.id.sensor_alarm_time)).getText().toString();

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Both seeded alarms must be written back unchanged by the save.
        assertEquals(WEEKDAYS_0730, AppSettings.getString2("alarm.0." + SimulatedBand.ID, null));
        assertEquals(OFF_2215, AppSettings.getString2("alarm.1." + SimulatedBand.ID, null));
        Calendar shown = Calendar.getInstance();
        // The suggestion is parsed with the default locale's medium time format, so an afternoon
        // 3:05 becomes HOUR_OF_DAY 15, and the saved fields 9 and 10 must then be 15 and 5.
        shown.setTime(DateFormat.getTimeInstance(DateFormat.MEDIUM).parse(suggested));
        String[] saved = AppSettings.getString2("alarm.2." + SimulatedBand.ID, null).split(",");
        // Both sides are built as hour:minute without padding, and the suggested text labels any
        // mismatch.
        assertEquals(suggested, shown.get(Calendar.HOUR_OF_DAY) + ":" + shown.get(Calendar.MINUTE), saved[9] + ":" + saved[10]);
        // Slots 3 to 15 must stay unset: with three slots on the band, the save writes only slots
        // 0 to 2.
        for (int slot = 3; slot < 16; slot++) {
            assertNull("slot " + slot, AppSettings.getString2("alarm." + slot + "." + SimulatedBand.ID, null));
        }
    }

    @Test
    public void theAlarmScreenShowsTheBandsRemindersOnceAndSavesThem() throws Exception {
        SimulatedBand band = SimulatedBand.paired();
        AndroidHost.install();
        band.awaitConnection();

        SensorAlarmActivity activity = openAlarmScreen();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        View row = screen.findViewById(R.id.sensor_alarm0_container);
        // Each pair is a section container and a control inside it: every control must be found in
        // its visible section but not in the first alarm row, so it is shown once.
        int[][] controls = {{R.id.sensor_alarm_disconnection_container, R.id.sensor_alarm_disconnection_enabled},
                {R.id.sensor_alarm_hydration_container, R.id.sensor_alarm_hydration_period},
                {R.id.sensor_alarm_sedentary_container, R.id.sensor_alarm_sedentary_interval_minutes}};
        for (int[] control : controls) {
            View section = screen.findViewById(control[0]);
            assertEquals(View.VISIBLE, section.getVisibility());
            assertNotNull(section.findViewById(control[1]));
            assertNull(row.findViewById(control[1]));
        }

        screen.findViewById(R.id.sensor_alarm_disconnection_enabled).performClick();
        screen.findViewById(R.id.sensor_alarm_hydration_enabled).performClick();
        // Keys 4, O, 5 must save a period of 45 and L, 3, 0 an interval of 30, so only the digits
        // may count.
        type((EditText) screen.findViewById(R.id.sensor_alarm_hydration_period), KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_5);
        type((EditText) screen.findViewById(R.id.sensor_alarm_sedentary_interval_minutes), KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0);
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Each reminder is stored as an Options string under alarm.<kind>.<id>; lapEnabled carries
        // the switch and size carries the number.
        assertTrue(new Options(AppSettings.getString2("alarm.disconnect." + SimulatedBand.ID, null)).lapEnabled);
        Options hydration = new Options(AppSettings.getString2("alarm.hydration." + SimulatedBand.ID, null));
        assertTrue(hydration.lapEnabled);
        assertEquals(45, hydration.size);
        assertEquals(30, new Options(AppSettings.getString2("alarm.sedentary." + SimulatedBand.ID, null)).size);
    }

    @Test
    public void disconnectingTheBandLeavesItDisconnected() throws Exception {
        SimulatedBand band = SimulatedBand.paired();
        AndroidHost.install();
        // The connection is accepted before the sensor is looked up, so it must already report
        // connected.
        band.acceptConnection();
        SensorService service = SimulatedBand.sensorService();
        TrackSensor sensor = service.findSensor(SimulatedBand.ID);
        assertTrue(sensor.getSensorState().connected);

        // The disconnect item is clicked on a freshly opened band screen, and the sensor's state
        // is polled until it equals DISCONNECTED.
        shadowOf(openBandScreen()).clickMenuItem(R.id.action_sensor_disconnect);
        SimulatedBand.waitFor("the band's disconnection", () -> SensorState.DISCONNECTED.equals(sensor.getSensorState()));
    }

    @Test
    public void theBandsOperationsDialogListsItsOperationsAndStopsListeningWhenClosed() throws Exception {
        SimulatedBand band = SimulatedBand.paired();
        // Turned on before the host starts; the operations item is used below.
        AppSettings.putBoolean("sensor_operations_enabled", true);
        AndroidHost.install();
        band.acceptConnection();
        SensorService service = SimulatedBand.sensorService();
        SensorActivity bandScreen = openBandScreen();
        shadowOf(bandScreen).clickMenuItem(R.id.action_sensor_admin);
        // The admin screen is built from the intent that the band screen's admin item queued.
        SensorAdminActivity admin = Robolectric.buildActivity(SensorAdminActivity.class, shadowOf(bandScreen).getNextStartedActivity()).setup().get();
        shadowOf(admin).clickMenuItem(R.id.action_sensor_operations);
        idle();
        DialogFragment dialog = (DialogFragment) admin.getSupportFragmentManager().findFragmentByTag(SensorOperationsDialogFragment.TAG);
        ListView operations = (ListView) dialog.getDialog().findViewById(R.id.sensor_operation_list);
        SimulatedBand.waitFor("the band's operations", () -> operations.getAdapter() != null && operations.getAdapter().getCount() > 0);

        // updateListeners is the service's private map, read by reflection: the open dialog must
        // be a key, and it must be gone once dismissed and the looper drained.
        Map<?, ?> listeners = ReflectionHelpers.getField(service, "updateListeners");
        assertTrue(listeners.containsKey(dialog));
        dialog.dismiss();
        // Draining the looper runs the dismissal's fragment lifecycle before the map is checked
        // again.
        idle();
        assertFalse(listeners.containsKey(dialog));
    }
}
