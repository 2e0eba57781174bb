/*
 * Runs a bound Android service that keeps a registry of track sensors: built-in phone sensors,
 * classic Bluetooth, Bluetooth LE and ANT+ devices. It discovers and connects them and fans their
 * readings out to registered listeners. Results from Bluetooth broadcasts, LE scan callbacks and
 * the ANT+ multi-device search gather in discoveredSensors, and updateSensors, updateSensorEntry,
 * refreshSensor and setSensorManager turn them into sensorsByKey entries with a concrete Sensor
 * manager. Managers report back through the SensorHost callbacks, which cache the latest value
 * with its arrival time and forward it to that data kind's listener map. Sensor and listener
 * changes set sensorsChanged, and a loop on updateExecutor then picks the best connected sensor
 * for each data kind and activates or deactivates managers to match. onCreate must run first,
 * because it creates every map, executor and timer the other methods use.
 */
package com.torrolix.and.gliderun.domain.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.torrolix.and.gliderun.GliderunCallReceiver;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfigurationManager;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.Sensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCallback;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorRecorder;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.domain.service.sensor.antplus.AntPlusHeartRateSensor;
import com.torrolix.and.gliderun.domain.service.sensor.antplus.BikeCadenceSensor;
import com.torrolix.and.gliderun.domain.service.sensor.antplus.BikePowerSensor;
import com.torrolix.and.gliderun.domain.service.ble.DfitSensor;
import com.torrolix.and.gliderun.domain.service.ble.GenericBleSensor;
import com.torrolix.and.gliderun.domain.service.ble.GetFitGenericSensor;
import com.torrolix.and.gliderun.domain.service.ble.GetFitX64Sensor;
import com.torrolix.and.gliderun.domain.service.ble.GetFitX8SSensor;
import com.torrolix.and.gliderun.domain.service.ble.Id107HrSensor;
import com.torrolix.and.gliderun.domain.service.ble.MiBand1Sensor;
import com.torrolix.and.gliderun.domain.service.ble.MiBand2Sensor;
import com.torrolix.and.gliderun.domain.service.ble.MiScaleSensor;
import com.torrolix.and.gliderun.domain.service.ble.VidonnX5Sensor;
import com.torrolix.and.gliderun.domain.service.ble.YdyP102Sensor;
import com.torrolix.and.gliderun.domain.service.bluetooth.GpsBluetoothSensor;
import com.torrolix.and.gliderun.domain.service.bluetooth.PolarBluetoothSensor;
import com.torrolix.and.gliderun.domain.service.bluetooth.ZephyrBluetoothSensor;
import com.torrolix.and.gliderun.domain.service.internal.ActivityIntensityService;
import com.torrolix.and.gliderun.domain.service.internal.CameraHeartRateService;
import com.torrolix.and.gliderun.domain.service.internal.GoogleLocationService;
import com.torrolix.and.gliderun.domain.service.internal.HeartRateSensorService;
import com.torrolix.and.gliderun.domain.service.internal.LegacyLocationSensor;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.gliderun.domain.service.internal.PedometerSensor;
import com.torrolix.and.gliderun.domain.service.internal.SleepSensor;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.Task;
import com.torrolix.and.util.permission.PermissionHelper;
import com.torrolix.and.view.util.Toaster;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class SensorService extends Service
		implements SharedPreferences.OnSharedPreferenceChangeListener, SensorHost
{
	static final String TAG = "SensorService";

	/**
	 * True when timeStamp is less than timeout milliseconds before now. With a timeout of 5500, a
	 * sample 5000 ms old is recent and one 6000 ms old is not. The cached timestamps start at
	 * zero, so before the first sample they count as stale for any realistic timeout.
	 */
	public static boolean isRecent(long timeStamp, long timeout)
	{
		return System.currentTimeMillis() - timeStamp < timeout;
	}

	/**
	 * Builds a bare TrackSensor with only its address and family set. Callers must still fill
	 * sensorManagerName, and setSensorManager attaches the manager later.
	 */
	private static TrackSensor createSensor(ConnectionType sensorFamily, String deviceKey)
	{
		TrackSensor sensor = new TrackSensor();
		sensor.address = deviceKey;
		sensor.sensorFamily = sensorFamily;
		return sensor;
	}

	/**
	 * Returns the device type as an int that callers compare against 0 (unknown), 1 (classic), 2
	 * (LE) and 3 (dual). A null device gives 0, and below API 18, where getType does not exist,
	 * every device is reported as classic.
	 */
	public static int getDeviceType(BluetoothDevice device)
	{
		if (device == null) return 0; // BluetoothDevice.DEVICE_TYPE_UNKNOWN;
		if (Build.VERSION.SDK_INT >= 18)
		{
			return device.getType();
		}
		else
		{
			return 1; // BluetoothDevice.DEVICE_TYPE_CLASSIC;
		}
	}

	/**
	 * Reads the per-sensor "<id>.enabled" preference with a default of false. registerSensor reads
	 * the same key with a default of true, so a sensor with no stored value is disabled here but
	 * used for tracking once it is registered.
	 */
	public static boolean isSensorEnabled(String autoId)
	{
		return AppSettings.getBoolean2(autoId + ".enabled", false);
	}

	public static boolean isStopOnFind()
	{
		return AppSettings.getBoolean2("sensors_discovery_stop_on_find", false);
	}

	/**
	 * Turns the reason extra of a bond-state broadcast into a label for the failure toast. A
	 * missing extra (-1) or any value outside 1 to 9 gives the unknown label.
	 */
	private static String getUnbondReason(int reason)
	{
		switch (reason)
		{
		case 1:
			return "UNBOND_REASON_AUTH_FAILED";
		case 2:
			return "UNBOND_REASON_AUTH_REJECTED";
		case 3:
			return "UNBOND_REASON_AUTH_CANCELED";
		case 4:
			return "UNBOND_REASON_REMOTE_DEVICE_DOWN";
		case 5:
			return "UNBOND_REASON_DISCOVERY_IN_PROGRESS";
		case 6:
			return "UNBOND_REASON_AUTH_TIMEOUT";
		case 7:
			return "UNBOND_REASON_REPEATED_ATTEMPTS";
		case 8:
			return "UNBOND_REASON_REMOTE_AUTH_CANCELED";
		case 9:
			return "UNBOND_REASON_REMOVED";
		}
		return "UNBOND_REASON_UNKOWN";
	}

	/**
	 * Picks the old startLeScan API below API 22 or when the legacy preference is set.
	 * startDiscovery and stopDiscovery both ask this, so the same kind of scan is stopped as was
	 * started, as long as the preference does not change in between.
	 */
	public static boolean useLegacyLeScan()
	{
		boolean legacyMode = AppSettings.getBoolean2("discovery_devices_btle_legacy", false);
		return Build.VERSION.SDK_INT < 22 || legacyMode;
	}

	/**
	 * Same-process binder whose getService hands out this service instance.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Runs the periodic timeout check that onCreate schedules; onDestroy cancels it and sets it to
	 * null.
	 */
	public Timer timer;
	// Single threaded executors used to connect (connectExecutor) and others (updateExecutor)
	private ExecutorService connectExecutor;
	/**
	 * Registered sensors keyed by TrackSensor id. registerSensor adds entries and removeSensor
	 * removes them. The update loop, timers, receivers and getters all iterate it from different
	 * threads, which is why it is a ConcurrentHashMap.
	 */
	public ConcurrentHashMap<String, TrackSensor> sensorsByKey;
	/**
	 * Sensors seen in the current discovery round. startDiscovery clears it when a round begins,
	 * and stopDiscovery hands its values to updateSensors so that they get registered.
	 */
	ConcurrentHashMap<String, TrackSensor> discoveredSensors;
	private NotificationApplicationConfigurationManager notificationConfiguration;
	private ExecutorService updateExecutor;
	/**
	 * Used as a set: each key maps to itself. It holds the ids of sensors saved as known and is
	 * persisted as a comma-joined string under "sensor.known.ids". registerSensor refuses any id
	 * that is not in it.
	 */
	public ConcurrentHashMap<String, String> knownSensorIds;
	/**
	 * Each listener map is used as a concurrent set with key equal to value. Except for
	 * updateListeners and connectionListeners, the add methods set sensorsChanged when a map grows
	 * to one entry and the remove methods set it when a map becomes empty, so sensors are
	 * reselected only when a data kind gains its first listener or loses its last.
	 */
	private ConcurrentHashMap<SensorListener, SensorListener> updateListeners;
	private ConcurrentHashMap<ToggleListener, ToggleListener> connectionListeners;
	ConcurrentHashMap<ProgressListener, ProgressListener> cadenceListeners;
	private ConcurrentHashMap<StatusListener, StatusListener> intervalListeners;
	ConcurrentHashMap<CoordinateListener, CoordinateListener> gpsListeners;
	private ConcurrentHashMap<SummaryListener, SummaryListener> sensorDataListeners;
	ConcurrentHashMap<ValueListener, ValueListener> speedListeners;
	private ConcurrentHashMap<SensorRecorder, SensorRecorder> stateListeners;
	ConcurrentHashMap<LocationUpdateListener, LocationUpdateListener> locationListeners;
	ConcurrentHashMap<MessageListener, MessageListener> antListeners;
	ConcurrentHashMap<ColorListener, ColorListener> pedometerListeners;
	/**
	 * Its service field stays null until the binding completes, so every user checks it for null
	 * first.
	 */
	private ServiceBinder<ActivityRecognitionService> activityRecognitionHolder;
	/**
	 * phoneTask and phoneTimer are read and written only inside synchronized (phoneReceiver) in
	 * handlePhoneRinging, plus the task clearing itself.
	 */
	private TimerTask phoneTask;
	private Timer phoneTimer;
	/**
	 * Exists only while auto discovery is enabled; manageDiscoveryTimer creates and cancels it.
	 */
	private Timer discoveryTimer;
	private boolean phoneCallNotification;
	private boolean connectionToast;
	private boolean discoveryEnabled;

	private boolean btleEnabled;
	private boolean btClassicEnabled;
	private boolean antPlusEnabled = true;
	private Timer connectTimer;
	private MultiDeviceSearch antPlusSearch;
	private ArrayList<ScanFilter> scanFilters;
	private ScanSettings scanSettings;
	/**
	 * Created lazily by the first non-legacy LE scan in startDiscovery and reused for every later
	 * scan, so stopScan receives the same callback instance that startScan did.
	 */
	private LollipopScanCallback leScanner;
	private PreLollipopScanCallback leScanCallback;
	private BluetoothLeScanner bluetoothLeScanner;

	// Sensors currently selected to provide each kind of data
	private TrackSensor coordinateSensor = null;
	private TrackSensor speedSensor = null;
	private TrackSensor pedometerSensor = null;
	private TrackSensor summarySensor = null;
	public TrackSensor statusSensor = null;
	private TrackSensor locationSensor = null;
	private TrackSensor messageSensor = null;
	private TrackSensor colorSensor = null;

	/**
	 * Latest values pushed by the managers, each paired with the wall-clock time it arrived. The
	 * getters return them only while isRecent holds for recentWindowMs.
	 */
	private long messageTimestamp;
	private int messageCode;
	private double recentSpeed;
	private int recentSpeedCount;
	private double recentSpeedAlt;
	private int recentSpeedAltCount;
	private long speedTimestamp;
	private double recentHeartRate;
	private long heartRateSampleTime;
	public long heartRateTimestamp;
	public long gpsTimestamp;
	public String sensorName;
	private long gpsStatusTime;
	private int gpsStatus;
	/**
	 * Integer.MIN_VALUE and Double.MIN_VALUE mark "nothing received" until the first onSummary
	 * call overwrites them.
	 */
	public int groundContactTime = Integer.MIN_VALUE;
	public double verticalOscillation = Double.MIN_VALUE;
	double azimuth;
	double pitch;
	double roll;
	long lastOrientationTime;
	private long pedometerTimestamp;
	private double recentPedometer;
	private String pedometerLabel;
	public double lastDistance;
	public long lastDistanceTime;
	private String distanceLabel;
	private double offsetX;
	public double offsetY;
	public double offsetZ;
	private int statusCode;
	private int statusCount;
	private String statusText;
	/**
	 * Stays -1 until the first onStatusMessage call.
	 */
	private int statusLevel = -1;
	private long statusTimestamp;
	private long statusLevelTimestamp;
	/**
	 * compareAndSet(false, true) in startDiscovery lets only one caller begin a round;
	 * stopDiscovery resets it to false.
	 */
	public AtomicBoolean discovering = new AtomicBoolean();
	public long recentWindowMs = 5500;
	/**
	 * Computed once at construction as 5500 * 10 = 55000 ms; a later change to recentWindowMs does
	 * not update it.
	 */
	public long timeout = recentWindowMs * 10;
	private boolean notifyOnAdd = true;
	/**
	 * Set when a start is asked for while a round is running or while connections are busy.
	 * stopDiscovery consumes it and, for a non-external stop, starts a new round.
	 */
	private boolean discoveryStopPending;
	public boolean sensorsChanged = false;
	/**
	 * A plain HashSet; areSensorsBusy reports busy while it holds any id.
	 */
	private final Set<String> pendingSensorIds = new HashSet<>();
	/**
	 * When set, startDiscovery sleeps four seconds before starting classic discovery.
	 */
	private boolean pauseBeforeDiscovery = true;

	private final BroadcastReceiver phoneReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ringing start begins the repeating wearable alert and ringing stop ends it; both
			// pass the number extra, which handlePhoneRinging does not use.
			if ("con.torrolix.and.gliderun.PHONE_RINGING_START".equals(intent.getAction()))
			{
				handlePhoneRinging(true, intent.getStringExtra("phone_number"));
			}
			else if ("con.torrolix.and.gliderun.PHONE_RINGING_STOP".equals(intent.getAction()))
			{
				handlePhoneRinging(false, intent.getStringExtra("phone_number"));
			}
			else if ("com.torrolix.gliderun.action.WEARABLE_NOTIFICATION".equals(intent.getAction()))
			{
				String visualStyle = intent.getStringExtra("visual");
				String vibrationStyle = intent.getStringExtra("vibration");
				String audioStyle = intent.getStringExtra("audio");
				// Keeps 1 when the extra is missing or not numeric; parseInt throws
				// NumberFormatException for both, so the empty catch just keeps the default.
				int vibrationRepetition = 1;
				try
				{
					vibrationRepetition = Integer.parseInt(intent.getStringExtra("vibrationRepetition"));
				}
				catch (NumberFormatException | NullPointerException e)
				{
				}

				NotificationApplicationConfiguration c = new NotificationApplicationConfiguration();

				// Missing style extras fall back to fixed defaults, so every field of the
				// configuration is non-null before it is sent.
				c.visual = visualStyle == null ? "green" : visualStyle;
				c.vibration = vibrationStyle == null ? "standard" : vibrationStyle;
				c.audio = audioStyle == null ? "standard" : audioStyle;
				c.vibrationRepetition = vibrationRepetition;

				// Goes straight to notifyAlert and skips the preference checks in shouldDeliver.
				notifyAlert(true, c);
			}
		}
	};

	/**
	 * Registered in onCreate for eight actions, but only adapter state changes, found devices and
	 * bond-state changes are acted on; the ACL and discovery start or finish broadcasts end
	 * without effect.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// startDiscovery can sleep four seconds and makes many Bluetooth calls, so it runs on
			// AppUtils.serialExecutorD and not on the receiver's thread. Because that executor is
			// serial, a burst of state changes starts rounds one after another.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				// Bluetooth adapter state changed, discovery is restarted when auto discovery is on
				if (discoveryEnabled)
				{
					new AsyncTask()
					{
						@Override
						protected Object doInBackground(Object[] params)
						{
							startDiscovery();
							return null;
						}
					}.executeOnExecutor(AppUtils.serialExecutorD, new Void[0]); // Serial executor

				}
				return;
			}

			// Every remaining action needs a device, so a broadcast without one is ignored.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null)
			{
				return;

			}
			else if (BluetoothDevice.ACTION_FOUND.equals(action))
			{// ACTION_FOUND => only classic devices.
				if (isBluetoothClassicEnabled())
				{
					boolean changed = false;
					String address = device.getAddress();

					// With LE disabled, every found device is handled here as classic. With LE
					// enabled, only devices reporting type 1 are, which leaves LE and dual devices
					// to the LE scan.
					if (!isBluetoothLeEnabled() || getDeviceType(device) == 1) // BluetoothDevice.DEVICE_TYPE_CLASSIC
					{
						String deviceId = TrackSensor.createId(ConnectionType.BT, address);
						// Prefers the registered sensor, then the one already seen this round, and
						// only then builds a new one whose connector name comes from the stored
						// "<id>.name" preference.
						TrackSensor newSensor = findSensor(deviceId);
						TrackSensor sensor = discoveredSensors.get(deviceId);
						if (sensor == null)
						{
							if (newSensor == null)
							{
								newSensor = createSensor(ConnectionType.BT, address); // Just discovered
								newSensor.sensorManagerName = AppSettings.getString2(deviceId + ".name", null);
							}
							sensor = newSensor;
							discoveredSensors.put(deviceId, sensor);
						}

						// The description is the name plus address, or just the address when there
						// is no name. A change marks the round as changed so toggle listeners
						// refresh.
						String name = device.getName();
						String description = (name != null ? name + " " : "") + device.getAddress();
						if (!description.equals(sensor.description))
						{
							sensor.description = description;
							changed = true;
						}

						// The first matcher that accepts the device sets the connector name, so
						// the order of these checks decides between connectors that could both
						// match.
						if (PolarBluetoothSensor.isSupported(sensor, device))
						{
							if (!"PolarBT".equals(sensor.getSensorManagerName()))
							{
								sensor.sensorManagerName = "PolarBT";
								changed = true;
							}
						}
						else if (ZephyrBluetoothSensor.isSupported(sensor, device))
						{
							if (!"ZephyrBT".equals(sensor.getSensorManagerName()))
							{
								sensor.sensorManagerName = "ZephyrBT";
								changed = true;
							}
						}
						else if (GpsBluetoothSensor.isSupported(sensor, device))
						{
							if (!"GenericGpsBT".equals(sensor.getSensorManagerName()))
							{
								sensor.sensorManagerName = "GenericGpsBT";
								changed = true;
							}
						}

						// A known sensor with no manager, or one in state NO, is not connected.
						// Stop-on-find then ends the round with external=true, which never
						// restarts it; otherwise autoconnect, on by default, connects it at once
						// on this thread.
						if (isKnownSensor(sensor.getId()) && (sensor.sensorManager == null || sensor.sensorManager.getState()
								.equals(SensorState.NO)))
						{
							if (isStopOnFind())
							{
								stopDiscovery(true);
							}
							else if (AppSettings.getBoolean2("sensors_discovery_autoconnect", true))
							{
								connectSensor(sensor);
							}

						}
						if (changed)
						{
							notifyPhoneState(discovering.get(), isBusyConnecting());
						}
					}
				}
				return;
			}
			else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				// 10, 11 and 12 are the platform's BOND_NONE, BOND_BONDING and BOND_BONDED values;
				// -1 means the extra was absent.
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
				int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);

				// Falling from bonding straight to none means pairing failed, so a toast shows the
				// raw reason code and its label.
				if (state == 10 && oldState == 11)
				{
					Toaster.showToast("Bluetooth Bond FAIL " + device.getName() + " reason=" + reason + "," + getUnbondReason(reason));

				}
				else if (state == 12 && MiBand1Sensor.matches(null, device) && connectionToast)
				{
					Toaster.showToast("Bluetooth Bond OK " + device.getName());
				}
			}
		}

	};

	/**
	 * Runs forever on updateExecutor until cancelled is set. It occupies that single thread, so
	 * anything queued on updateExecutor after it waits until onDestroy cancels the loop.
	 */
	private final Task sensorUpdater = new Task()
	{
		@Override
		public void run()
		{
			while (!cancelled)
			{
				if (sensorsChanged)
				{
					// The flag is cleared before the recomputation, so a change that arrives
					// during this pass sets it again and triggers one more pass two seconds later.
					sensorsChanged = false;
					TrackSensor bestCoordinate = null;
					TrackSensor bestSpeed = null;
					TrackSensor bestPedometer = null;
					TrackSensor bestSummary = null;
					TrackSensor bestStatus = null;
					TrackSensor bestLocation = null;
					TrackSensor bestMessage = null;
					TrackSensor bestColor = null;
					// Each slot is paired with the supports flag written on its line, and
					// chooseBetter keeps the highest-priority connected tracking sensor for it.
					// sensorManager is read without a null check, so every registered sensor must
					// have a manager.
					for (TrackSensor sensor : sensorsByKey.values())
					{
						Sensor sensorManager = sensor.sensorManager;
						bestCoordinate = chooseBetter(sensor, bestCoordinate, sensorManager.supportsCalories());
						bestSpeed = chooseBetter(sensor, bestSpeed, sensorManager.supportsCadence());
						bestPedometer = chooseBetter(sensor, bestPedometer, sensorManager.supportsHeartRate());
						bestSummary = chooseBetter(sensor, bestSummary, sensorManager.supportsSpeed());
						bestStatus = chooseBetter(sensor, bestStatus, sensorManager.supportsPower());
						bestLocation = chooseBetter(sensor, bestLocation, sensorManager.supportsTemperature());
						bestMessage = chooseBetter(sensor, bestMessage, sensorManager.supportsDistance());
						bestColor = chooseBetter(sensor, bestColor, sensorManager.supportsBattery());
					}

					// A sensor can land in both sets when it leaves one slot but is kept in
					// another; the stop loop below skips such sensors.
					Set<TrackSensor> toStart = new HashSet<>();
					Set<TrackSensor> toStop = new HashSet<>();
					// A slot wants a running sensor only while its listener map is non-empty;
					// summary and status use the same test through hasSummaryListeners and
					// hasStatusListeners.
					TrackSensor newCoordinate = selectSensor(bestCoordinate, coordinateSensor, gpsListeners.size() > 0, toStart, toStop);
					TrackSensor newSpeed = selectSensor(bestSpeed, speedSensor, cadenceListeners.size() > 0, toStart, toStop);
					TrackSensor newPedometer = selectSensor(bestPedometer, pedometerSensor, speedListeners.size() > 0, toStart, toStop);
					TrackSensor newSummary = selectSensor(bestSummary, summarySensor, hasSummaryListeners(), toStart, toStop);
					TrackSensor newStatus = selectSensor(bestStatus, statusSensor, hasStatusListeners(), toStart, toStop);
					TrackSensor newLocation = selectSensor(bestLocation, locationSensor, !locationListeners.isEmpty(), toStart, toStop);
					TrackSensor newMessage = selectSensor(bestMessage, messageSensor, antListeners.size() > 0, toStart, toStop);
					TrackSensor newColor = selectSensor(bestColor, colorSensor, !pedometerListeners.isEmpty(), toStart, toStop);

					// A slot counts as changed when its new pick differs from the current one,
					// with null and null counting as the same.
					boolean changed = !isSameSensor(newCoordinate, coordinateSensor) || !isSameSensor(newSpeed, speedSensor)
							|| !isSameSensor(newPedometer, pedometerSensor) || !isSameSensor(newSummary, summarySensor)
							|| !isSameSensor(newStatus, statusSensor) || !isSameSensor(newLocation, locationSensor)
							|| !isSameSensor(newMessage, messageSensor) || !isSameSensor(newColor, colorSensor);

					// Deactivation runs first and skips anything also in toStart. For example, if
					// sensor A leaves the speed slot but remains the summary pick, A is in both
					// sets, stays active and gets activate called again.
					for (TrackSensor sensor : toStop)
					{
						if (!toStart.contains(sensor))
						{
							sensor.sensorManager.deactivate();
						}
					}
					for (TrackSensor sensor : toStart)
					{
						sensor.sensorManager.activate();
					}

					// The slot fields are replaced only when some slot changed. Update listeners
					// are still called after every pass that was triggered by sensorsChanged.
					if (changed)
					{
						coordinateSensor = newCoordinate;
						speedSensor = newSpeed;
						pedometerSensor = newPedometer;
						summarySensor = newSummary;
						statusSensor = newStatus;
						locationSensor = newLocation;
						messageSensor = newMessage;
						colorSensor = newColor;
					}
					notifyUpdateListeners();
				}
				try
				{
					// Polls every two seconds; an interrupt is swallowed and the loop just checks
					// cancelled again.
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	};

	/**
	 * Null-safe equality: two nulls are the same, and null never equals a sensor.
	 */
	private static boolean isSameSensor(TrackSensor sensor, TrackSensor current)
	{
		return sensor == null ? current == null : sensor.equals(current);
	}

	/**
	 * Keeps the candidate if it is used for tracking, connected, provides the data and has a higher priority than the current best.
	 */
	private static TrackSensor chooseBetter(TrackSensor sensor, TrackSensor best, boolean providesData)
	{
		if (sensor.useForTracking)
		{
			Sensor sensorManager = sensor.sensorManager;
			// The strict greater-than keeps the first sensor found among equal priorities, and
			// ConcurrentHashMap has no defined iteration order, so ties can go either way.
			if (providesData && sensorManager.getState().connected && (best == null || sensorManager.getPriority() > best.sensorManager.getPriority()))
			{
				return sensor;
			}
		}
		return best;
	}

	/**
	 * Decides one slot and queues managers to start or stop. If the candidate differs from
	 * current, current is stopped and the candidate is returned and started only when listeners
	 * exist; otherwise null is returned. If the candidate equals current, current stays selected
	 * and is started or stopped depending on listeners. With no candidate, current is stopped and
	 * null returned. Example: candidate A, current B and no listeners gives toStop {B} and a
	 * result of null.
	 */
	private static TrackSensor selectSensor(TrackSensor candidate, TrackSensor current, boolean neededListeners, Set<TrackSensor> toStart, Set<TrackSensor> toStop)
	{
		if (candidate != null)
		{
			if (!candidate.equals(current))
			{
				if (current != null)
				{
					toStop.add(current);
				}
				if (neededListeners)
				{
					toStart.add(candidate);
					return candidate;
				}
				return null;
			}
			if (neededListeners)
			{
				toStart.add(current);
			}
			else
			{
				toStop.add(current);
			}
			return current;
		}
		if (current != null)
		{
			toStop.add(current);
		}
		return null;
	}

	public boolean isKnownSensor(String deviceKey)
	{
		return knownSensorIds.containsKey(deviceKey);
	}

	@Override
	public boolean areSensorsBusy()
	{
		// Backed by pendingSensorIds, which only addPendingSensor and removePendingSensor change.
		return !pendingSensorIds.isEmpty();
	}

	public void addPendingSensor(String deviceKey)
	{
		pendingSensorIds.add(deviceKey);
	}

	public void removePendingSensor(String deviceKey)
	{
		pendingSensorIds.remove(deviceKey);
	}

	/**
	 * ConcurrentHashMap.contains tests values, not keys; because every entry maps the listener to
	 * itself, it works here as a membership test. The same pattern holds for the other add
	 * methods.
	 */
	public void addMessageListener(MessageListener listener)
	{
		if (!antListeners.contains(listener))
		{
			antListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (antListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	/**
	 * The listener is dropped silently when the activity recognition service is not bound yet;
	 * nothing replays it later.
	 */
	public void addActivityListener(ActivityRecognitionService.ActivityRecognitionListener listener)
	{
		ActivityRecognitionService activityRecognition = activityRecognitionHolder.service;
		if (activityRecognition != null) activityRecognition.addListener(listener);
	}

	public void addProgressListener(ProgressListener listener)
	{
		if (!cadenceListeners.contains(listener))
		{
			cadenceListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (cadenceListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	public void addStatusListener(StatusListener listener)
	{
		if (!intervalListeners.contains(listener))
		{
			intervalListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (intervalListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	public void addLocationListener(LocationUpdateListener listener)
	{
		if (!locationListeners.containsKey(listener))
		{
			locationListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (locationListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	public void addCoordinateListener(CoordinateListener listener)
	{
		if (!gpsListeners.contains(listener))
		{
			gpsListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (gpsListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	public void addSummaryListener(SummaryListener listener)
	{
		if (!sensorDataListeners.contains(listener))
		{
			sensorDataListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (sensorDataListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	public void addValueListener(ValueListener listener)
	{
		if (!speedListeners.contains(listener))
		{
			speedListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (speedListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	public void addStateListener(SensorRecorder listener)
	{
		if (!stateListeners.contains(listener))
		{
			stateListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (stateListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	public void addColorListener(ColorListener listener)
	{
		if (!pedometerListeners.contains(listener))
		{
			pedometerListeners.put(listener, listener);
			if (notifyOnAdd)
			{
				if (pedometerListeners.size() == 1) sensorsChanged = true;
			}
		}
	}

	/**
	 * Reconciles a discovered sensor with the registry. If a sensor with the same id is registered
	 * under the same connector name, it borrows that manager and returns. A different name removes
	 * the old registration, which stops its manager. Then, if a name is set, it persists the name,
	 * builds a new manager and registers it. With a null name the sensor stays unregistered, which
	 * updateSensors relies on before it tries a default name.
	 */
	private void refreshSensor(TrackSensor sensor)
	{
		String sensorId = sensor.getId();
		TrackSensor existing = findSensor(sensorId);
		if (existing != null)
		{
			if (existing.getSensorManagerName().equals(sensor.getSensorManagerName()))
			{
				sensor.sensorManager = existing.sensorManager;
				return;
			}
			removeSensor(existing);
		}
		if (sensor.getSensorManagerName() != null)
		{
			updateSensorManager(sensorId, sensor.getSensorManagerName());
			setSensorManager(sensor, sensor.getSensorManagerName());
			registerSensor(sensor);
		}
	}

	/**
	 * Same reconciliation, keyed by family and device key. A sensor already registered under the
	 * same connector is only reset when it is known, needed and DISCONNECTED. appendToKnown saves
	 * the id first because registerSensor refuses unknown ids. For example, on a first run
	 * InternalPedometer is not known, so it is saved, given its manager and registered. A null
	 * connector name does nothing beyond removing a mismatched entry.
	 */
	private void updateSensorEntry(ConnectionType connectionFamily, String deviceKey, String sensorConnectorName, boolean appendToKnown)
	{
		String autoKey = TrackSensor.createId(connectionFamily, deviceKey);
		TrackSensor newSensor = findSensor(autoKey);
		if (newSensor != null)
		{
			if (newSensor.getSensorManagerName().equals(sensorConnectorName))
			{
				if (isKnownSensor(newSensor.getId()) && newSensor.isNeeded()
						&& SensorState.DISCONNECTED.equals(newSensor.getSensorState()))
				{
					resetSensor(newSensor);
				}
				return;
			}
			else
			{
				removeSensor(newSensor);
			}
		}

		if (sensorConnectorName != null)
		{
			TrackSensor sensor = createSensor(connectionFamily, deviceKey);
			if (appendToKnown && !isKnownSensor(autoKey))
			{
				saveSensor(sensor);
			}

			updateSensorManager(autoKey, sensorConnectorName);
			setSensorManager(sensor, sensorConnectorName);

			registerSensor(sensor);
		}
	}

	/**
	 * Stores the connector under "<id>.name", the key that the scan handlers, the ANT+ search and
	 * connectKnownDevices read back.
	 */
	public static void updateSensorManager(String autoKey, String sensorConnectorName)
	{
		AppSettings.putString(autoKey + ".name", sensorConnectorName);
	}

	/**
	 * Toggle and sensor listeners do not change which sensors run, so adding them never sets
	 * sensorsChanged.
	 */
	public void addToggleListener(ToggleListener listener)
	{
		if (!connectionListeners.contains(listener))
		{
			connectionListeners.put(listener, listener);
		}
	}

	public void addSensorListener(SensorListener listener)
	{
		if (!updateListeners.contains(listener))
		{
			updateListeners.put(listener, listener);
		}
	}

	/**
	 * The reset runs on a fresh thread so the caller does not wait for the manager's reconnection
	 * work.
	 */
	public void reconnectSensor(final TrackSensor sensor)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				resetSensor(sensor);
			}
		}).start();
	}

	private static void resetSensor(TrackSensor sensor)
	{
		sensor.sensorManager.reset();
	}

	/**
	 * Sends the alert to every manageable sensor, in sorted order, whose manager implements
	 * SensorCallback, supports notifications and is not in state NO. result and the configuration,
	 * possibly null, are passed through unchanged. Returns true when at least one sensor took the
	 * alert.
	 */
	public boolean notifyAlert(boolean result, NotificationApplicationConfiguration notificationApplicationConfiguration)
	{
		boolean negotiated = false;
		for (TrackSensor sensor : this.sortedSensors())
		{
			if (!sensor.isManageable()) continue;
			Sensor sensorManager = sensor.sensorManager;

			if (!(sensorManager instanceof SensorCallback)) continue;
			SensorCallback callback = (SensorCallback) sensorManager;
			if (callback.supportsNotifications() && !sensorManager.getState().equals(SensorState.NO))
			{
				callback.notifyCall(result, notificationApplicationConfiguration, true);
				negotiated = true;
			}
		}
		return negotiated;
	}

	/**
	 * Checks run in order: wearable notifications off returns false; a null configuration alerts
	 * at once with the sensors' defaults and skips the screen check; with the screen-on option off
	 * and the screen on it returns false; otherwise it alerts with the given configuration.
	 */
	public boolean shouldDeliver(NotificationApplicationConfiguration notificationApplicationConfiguration)
	{
		if (!AppSettings.getBoolean2("notification_wearable_enable", false)) return false;
		// If no configuration supplied pass null and sensors will use whatever they want to use as default
		if (notificationApplicationConfiguration == null) return notifyAlert(true, null);
		if (!AppSettings.getBoolean2("notification_wearable_screen_on_enable", true) && AppUtils.isScreenOn(this)) return false;
		return notifyAlert(true, notificationApplicationConfiguration);
	}

	public TrackSensor findSensor(final String deviceKey)
	{
		return sensorsByKey.get(deviceKey);
	}

	/**
	 * Returns a new list, so callers can iterate it while sensors are added or removed; the order
	 * is TrackSensor's natural ordering.
	 */
	public List<TrackSensor> sortedSensors()
	{
		ArrayList<TrackSensor> l = new ArrayList<>(sensorsByKey.values());
		Collections.sort(l);
		return l;
	}

	public List<TrackSensor> discoveredSensorList()
	{
		return new ArrayList<>(discoveredSensors.values());
	}

	/**
	 * Returns -1 when the last onMessage call is older than recentWindowMs; otherwise returns the
	 * cached code.
	 */
	public int getActivityIntensity()
	{
		if (!isRecent(messageTimestamp, recentWindowMs))
		{
			return -1;
		}

		return messageCode;
	}

	/**
	 * Null on devices without Bluetooth, so every caller must check for null.
	 */
	private BluetoothAdapter getBluetoothAdapter()
	{
		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
		{
			return null;
		}
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * The crank and wheel getters share speedTimestamp from onSpeed, so both go stale together and
	 * return Double.MIN_VALUE, the "no recent value" marker.
	 */
	public double getCrankCadence()
	{
		if (!isRecent(speedTimestamp, recentWindowMs))
		{
			return Double.MIN_VALUE;
		}

		return recentSpeed;
	}

	public double getWheelCadence()
	{
		if (!isRecent(speedTimestamp, recentWindowMs))
		{
			return Double.MIN_VALUE;
		}

		return recentSpeedAlt;
	}

	/**
	 * Returns the value last passed to onStatus while it is younger than the caller's timeout, and
	 * Integer.MIN_VALUE once it is older.
	 */
	public int getRecentHeartRate(long timeout)
	{
		if (!isRecent(gpsStatusTime, timeout))
		{
			return Integer.MIN_VALUE;
		}
		return gpsStatus;
	}

	/**
	 * Two passes: the first takes a location only from connected tracking sensors that provide
	 * locations, and the second accepts any tracking provider regardless of state. For example,
	 * with a connected provider returning null and a disconnected one returning a fix, the second
	 * pass returns that fix. Returns null when neither pass finds one.
	 */
	public Location getTrackingLocation()
	{
		for (TrackSensor sensor : sensorsByKey.values())
		{
			if (sensor == null) continue;
			if (!sensor.useForTracking) continue;
			if (!sensor.sensorManager.getState().connected) continue;
			if (sensor.sensorManager instanceof LocationProvider)
			{
				Location location = ((LocationProvider) sensor.sensorManager).onCleared();
				if (location != null) return location;
			}
		}

		for (TrackSensor sensor : sensorsByKey.values())
		{
			if (sensor == null) continue;
			if (!sensor.useForTracking) continue;
			if (sensor.sensorManager instanceof LocationProvider)
			{
				Location location = ((LocationProvider) sensor.sensorManager).onCleared();
				if (location != null) return location;
			}
		}

		return null;
	}

	/**
	 * Returns the first argument of the last onSummary call, stored in recentHeartRate, while
	 * gpsTimestamp is within recentWindowMs; otherwise returns Double.MIN_VALUE.
	 */
	public double getPedometerCadence()
	{
		if (!isRecent(gpsTimestamp, recentWindowMs))
		{
			return Double.MIN_VALUE;
		}

		return recentHeartRate;
	}

	/**
	 * Returns the value last passed to onValue while fresh; otherwise returns Double.MIN_VALUE.
	 */
	public double getPower()
	{
		if (!isRecent(pedometerTimestamp, recentWindowMs))
		{
			return Double.MIN_VALUE;
		}

		return recentPedometer;
	}

	public String getSummary(TrackSensor sensor, boolean useHtml, boolean detailed)
	{
		if (sensor == null)
		{
			return "";
		}
		// Secondary text color without the alpha channel
		String style = String.format("<font color=\"#%s\">",
				String.format("%X", Integer.valueOf(getResources().getColor(R.color.text_secondary))).substring(2));
		StringBuilder builder = new StringBuilder();
		if (useHtml)
		{
			builder.append("<div>");
		}
		// Each row is a label resource followed by the value wrapped in the secondary-color font
		// tag; useHtml chooses between markup and plain text.
		HtmlBuilder.appendResource(R.string.sensor_address, sensor.address, style, "</font>", builder, useHtml);
		HtmlBuilder.appendResource(R.string.sensor_family, String.valueOf(sensor.getSensorFamily()), style, "</font>", builder, useHtml);
		HtmlBuilder.appendResource(R.string.general_state, String.valueOf(sensor.getSensorState()), style, "</font>", builder, useHtml);
		HtmlBuilder.appendResource(R.string.general_manager,
				sensor.getTrackSensorManagerLabel(this) + "[" + sensor.sensorManager.getDebugInfo() + "]", style, "</font>", builder, useHtml);
		HtmlBuilder.appendResource(R.string.general_description, sensor.description, style, "</font>", builder, useHtml);
		HtmlBuilder.appendBreak(builder, useHtml);
		sensor.sensorManager.appendStatus(builder, style, "</font>", useHtml, detailed);
		if (useHtml)
		{
			builder.append("</div>");
		}
		return builder.toString();
	}

	/**
	 * Requires both the classic preference and a present, switched-on adapter.
	 */
	private boolean isBluetoothClassicEnabled()
	{
		BluetoothAdapter adapter = getBluetoothAdapter();
		return btClassicEnabled && adapter != null && adapter.isEnabled();
	}

	public boolean isBluetoothLeEnabled()
	{
		BluetoothAdapter adapter = getBluetoothAdapter();
		// LE additionally needs API 18 and the BLE system feature.
		return btleEnabled && adapter != null && adapter.isEnabled() && Build.VERSION.SDK_INT >= 18 && this.getPackageManager().hasSystemFeature
				(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	@Override
	public boolean hasStatusListeners()
	{
		return !intervalListeners.isEmpty();
	}

	/**
	 * Returns TRUE, FALSE or null. Each selected sensor slot with a fresh positive reading (or an
	 * intensity above 10) returns TRUE at once, and a slot without one only marks that a sensor
	 * was present. Running activity recognition then decides. Otherwise the result is FALSE when
	 * any slot was present and null when none was. Example: only the intensity slot is set, it
	 * reads 5 and recognition is not running, so the result is FALSE.
	 */
	public Boolean isMoving()
	{
		boolean hasSensor = false;

		if (messageSensor != null)
		{
			int rs = getActivityIntensity();
			if (rs != -1 && rs > 10)
			{
				return Boolean.TRUE;
			}
			hasSensor = true;
		}

		if (summarySensor != null)
		{
			double rs = getPedometerCadence();
			if (rs != Double.MIN_VALUE && rs > 0.0)
			{
				return Boolean.TRUE;
			}
			hasSensor = true;
		}

		if (speedSensor != null)
		{
			double rs = getCrankCadence();
			if (rs != Double.MIN_VALUE && rs > 0.0)
			{
				return Boolean.TRUE;
			}
			double rsAlt = getWheelCadence();
			if (rsAlt != Double.MIN_VALUE && rsAlt > 0.0)
			{
				return Boolean.TRUE;
			}
			hasSensor = true;
		}

		if (pedometerSensor != null)
		{
			double rs = getPower();
			if (rs != Double.MIN_VALUE && rs > 0.0)
			{
				return Boolean.TRUE;
			}
			hasSensor = true;
		}

		ActivityRecognitionService activityRecognition = activityRecognitionHolder.service;
		if (activityRecognition != null && activityRecognition.updatesRequested.get())
		{
			// The result is true when confidence is at most 50 or when the activity type is
			// neither 3 nor 5.
			return activityRecognition.confidence <= 50 || activityRecognition.activityType != 3 && activityRecognition.activityType != 5;
		}

		if (hasSensor)
		{
			return Boolean.FALSE;
		}
		return null;
	}

	@Override
	public boolean hasSummaryListeners()
	{
		return sensorDataListeners.size() > 0;
	}

	/**
	 * Internal sensors are always available; ANT+ depends only on its preference, not on any
	 * hardware check here.
	 */
	public boolean isConnectionEnabled(ConnectionType family)
	{
		switch (family)
		{
		case INT:
			return true;
		case BT:
			return isBluetoothClassicEnabled();
		case BTLE:
			return isBluetoothLeEnabled();
		case ANT2:
			return antPlusEnabled;
		default:
			return false;
		}
	}

	/**
	 * Tells toggle listeners whether a round is running and whether any sensor is still
	 * connecting, so the UI can show both.
	 */
	public void notifyPhoneState(boolean discovering, boolean sensorBusy)
	{
		for (ToggleListener listener : connectionListeners.values())
		{
			listener.onToggle(discovering, sensorBusy);
		}
	}

	public void notifyUpdateListeners()
	{
		for (SensorListener listener : updateListeners.values())
		{
			listener.onSensor(this);
		}
	}

	@Override
	public void onMessage(int messageCode, String sampleTime)
	{
		// The code is cached with its arrival time before forwarding, so getActivityIntensity and
		// isMoving see it even when no listener is registered.
		this.messageCode = messageCode;
		messageTimestamp = System.currentTimeMillis();
		for (MessageListener listener : antListeners.values())
		{
			listener.onMessage(messageCode, sampleTime);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Connections and other work get separate single-thread executors, so slow connection work
		// queued by setSensorEnabled does not delay the update loop.
		connectExecutor = AppUtils.newNamedSingleThreadExecutor("se_s_c");
		updateExecutor = AppUtils.newNamedSingleThreadExecutor("se_s_u");

		updateListeners = new ConcurrentHashMap<>();
		connectionListeners = new ConcurrentHashMap<>();
		cadenceListeners = new ConcurrentHashMap<>();
		intervalListeners = new ConcurrentHashMap<>();
		gpsListeners = new ConcurrentHashMap<>();
		sensorDataListeners = new ConcurrentHashMap<>();
		speedListeners = new ConcurrentHashMap<>();
		stateListeners = new ConcurrentHashMap<>();
		locationListeners = new ConcurrentHashMap<>();
		antListeners = new ConcurrentHashMap<>();
		pedometerListeners = new ConcurrentHashMap<>();
		sensorsByKey = new ConcurrentHashMap<>();
		discoveredSensors = new ConcurrentHashMap<>();
		knownSensorIds = new ConcurrentHashMap<>();

		// An empty preference splits to a single empty string, which the trim check skips, and
		// split drops the trailing empty piece left by the comma that saveKnownSensorIds appends.
		// Ids are stored untrimmed.
		String[] ids = AppSettings.getString2("sensor.known.ids", "").split(",");
		for (String id : ids)
		{
			if (!id.trim().isEmpty()) knownSensorIds.put(id, id);
		}

		SharedPreferences preferences = AppSettings.getPreferences();

		// knownSensorIds must be loaded before this point, because the initial
		// onSharedPreferenceChanged call may start the discovery timer, whose task reads the
		// registry and the known ids.
		preferences.registerOnSharedPreferenceChangeListener(this);
		// A null key makes every branch of onSharedPreferenceChanged run, which loads all
		// preference flags at once.
		onSharedPreferenceChanged(preferences, null);

		activityRecognitionHolder = new ServiceBinder<ActivityRecognitionService>(ActivityRecognitionService.class, this)
		{
			@Override
			public void onServiceConnected(ActivityRecognitionService service)
			{
				super.onServiceConnected(service);
			}

			@Override
			public void onServiceDisconnected(ActivityRecognitionService service)
			{
			}
		};

		// One receiver is registered once per action; the single unregisterReceiver call in
		// onDestroy removes all of these registrations together.
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

		// Phone ringing and wearable notification intents arrive as in-process local broadcasts,
		// not system broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(phoneReceiver, new IntentFilter("con.torrolix.and.gliderun.PHONE_RINGING_START"));
		LocalBroadcastManager.getInstance(this).registerReceiver(phoneReceiver, new IntentFilter("con.torrolix.and.gliderun.PHONE_RINGING_STOP"));
		LocalBroadcastManager.getInstance(this).registerReceiver(phoneReceiver, new IntentFilter("com.torrolix.gliderun.action.WEARABLE_NOTIFICATION"));

		// Queued before sensorUpdater on the same single-thread executor, so internal and bonded
		// sensors are registered before the first selection pass. Setting sensorsChanged forces
		// that first pass.
		updateExecutor.execute(new Task()
		{
			@Override
			public void run()
			{
				updateSensors(null, false);
				sensorsChanged = true;
			}
		});
		updateExecutor.execute(sensorUpdater);

		timer = new Timer(this.getClass().getSimpleName());

		// Periodically lets enabled sensors check their timeouts
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				for (TrackSensor trackSensor : sensorsByKey.values())
				{
					Sensor sensorManager = trackSensor.sensorManager;
					// Each manager's timeout check is wrapped separately, so one failing manager
					// is logged without skipping the others. The first check runs after 30 s and
					// later ones every 15 s.
					try
					{
						if (sensorManager.isEnabled()) sensorManager.checkTimeout();
					}
					catch (Exception ex)
					{
						Logs.logException(TAG, ex);
					}
				}
			}
		}, 30 * 1000, 15 * 1000);
	}

	@Override
	public void onSpeed(double speed, int speedCount, double speedAlt, int speedAltCount, String sampleTime)
	{
		// Both cadence values and their counts are cached, but listeners receive only the two
		// counts.
		this.recentSpeed = speed;
		this.recentSpeedCount = speedCount;
		this.recentSpeedAlt = speedAlt;
		this.recentSpeedAltCount = speedAltCount;
		speedTimestamp = System.currentTimeMillis();

		for (ProgressListener listener : cadenceListeners.values())
		{
			listener.onProgress(speedCount, speedAltCount);
		}
	}

	@Override
	public void onDestroy()
	{
		// Shutdown order: stop timers and the ANT+ search, let the update loop exit within one
		// two-second sleep, stop the executors, then end discovery with external=true so it never
		// restarts. Finally every sensor is removed, which stops its manager.
		super.onDestroy();
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (antPlusSearch != null)
		{
			antPlusSearch.close();
		}

		sensorUpdater.cancelled = true;

		connectExecutor.shutdown();
		updateExecutor.shutdown();

		AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

		manageDiscoveryTimer(false);
		// Sends a final null-configuration alert and cancels any pending ringing task.
		handlePhoneRinging(false, null);

		if (connectTimer != null)
		{
			connectTimer.cancel();
			connectTimer.purge();
			connectTimer = null;
		}
		if (phoneTimer != null)
		{
			phoneTimer.cancel();
			phoneTimer.purge();
			phoneTimer = null;
		}

		stopDiscovery(true);
		activityRecognitionHolder.unbind(this);
		// Takes whichever element comes first each time; removeSensor deletes it by id, so the
		// loop shrinks the map until it is empty.
		while (!sensorsByKey.isEmpty())
		{
			removeSensor(sensorsByKey.elements().nextElement());
		}
		sensorsByKey.clear();

		this.unregisterReceiver(bluetoothReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(phoneReceiver);
	}

	@Override
	public void onStatus(int status, String statusSatellites)
	{
		// Cached for getRecentHeartRate, which uses the caller's timeout rather than
		// recentWindowMs.
		this.gpsStatus = status;
		this.gpsStatusTime = System.currentTimeMillis();
		for (StatusListener listener : intervalListeners.values())
		{
			listener.onStatus(status, statusSatellites);
		}
	}

	@Override
	public void onCoordinates(double x, double y, double z)
	{
		this.azimuth = x;
		this.pitch = y;
		this.roll = z;
		this.lastOrientationTime = System.currentTimeMillis();
		// Listeners get offset-adjusted coordinates while azimuth, pitch and roll keep the raw
		// values.
		double offsetCoordX = x + offsetX;
		double offsetCoordY = y + offsetY;
		double offsetCoordZ = z + offsetZ;

		for (CoordinateListener listener : gpsListeners.values())
		{
			listener.onCoordinates(offsetCoordX, offsetCoordY, offsetCoordZ);
		}
	}

	@Override
	public void onSummary(double speed, long cadenceTime, long sampleTime, int hc, double locationAccuracy, String description)
	{
		// Arguments are stored under the field names shown, so speed lands in recentHeartRate, and
		// gpsTimestamp records the arrival time that getPedometerCadence checks; the listeners
		// receive the original arguments unchanged.
		this.sensorName = description;
		this.recentHeartRate = speed;
		this.verticalOscillation = locationAccuracy;
		this.groundContactTime = hc;
		this.heartRateSampleTime = cadenceTime;
		this.heartRateTimestamp = sampleTime;
		this.gpsTimestamp = System.currentTimeMillis();
		for (SummaryListener listener : sensorDataListeners.values())
		{
			listener.onSummary(speed, cadenceTime, sampleTime, hc, locationAccuracy, description);
		}
	}

	@Override
	public void onValue(double data, String advVersion)
	{
		// Caches the value and label with their arrival time for getPower, then forwards both.
		this.pedometerLabel = advVersion;
		this.recentPedometer = data;
		this.pedometerTimestamp = System.currentTimeMillis();
		for (ValueListener listener : speedListeners.values())
		{
			listener.onValue(data, advVersion);
		}
	}

	@Override
	public void onDistance(double data, boolean quantized, boolean d2, String advVersion)
	{
		// Distance is cached with its arrival time, and SensorRecorder instances in stateListeners
		// receive every update.
		this.distanceLabel = advVersion;
		this.lastDistance = data;
		this.lastDistanceTime = System.currentTimeMillis();
		for (SensorRecorder l : stateListeners.values())
		{
			l.onDistance(data, quantized, d2, advVersion);
		}
	}

	@Override
	public void onStatusMessage(int messageCode, int level, String messageText)
	{
		this.statusCode = messageCode;
		// The count is reset to zero on every message, so listeners always receive a count of 0.
		// The values are copied to locals so every listener sees the same snapshot.
		this.statusCount = 0;
		statusTimestamp = System.currentTimeMillis();
		this.statusText = messageText;
		this.statusLevel = level;
		statusLevelTimestamp = System.currentTimeMillis();

		int code = this.statusCode;
		int count = this.statusCount;
		int currentLevel = this.statusLevel;
		for (ColorListener listener : pedometerListeners.values())
		{
			listener.onColor(code, count, currentLevel);
		}
	}

	@Override
	public boolean isConnectionToastEnabled()
	{
		return connectionToast;
	}

	/**
	 * Classifies the transition by the connected flags. Previously connected, or now not
	 * connected, goes to the first branch; a fall to not connected from connected or from null is
	 * a disconnection. A rise from a non-null, not-connected state, such as DISCONNECTED to
	 * connected, is a connection: external sensors are saved as known and may show a toast. For
	 * example, a first report from null to a not-connected state counts as a disconnection and may
	 * toast for an external sensor. currentState must be non-null because its connected flag is
	 * read first.
	 */
	@Override
	public void onSensorStateChanged(SensorState currentState, SensorState previousState, String deviceKey)
	{
		TrackSensor sensor = findSensor(deviceKey);
		boolean external = sensor != null && !ConnectionType.INT.equals(sensor.getSensorFamily());

		if ((previousState != null && previousState.connected) || !currentState.connected)
		{
			if ((previousState == null || previousState.connected) && !currentState.connected)
			{
				// Disconnection
				if (external && connectionToast)
				{
					Toaster.postToast(getString(R.string.sensor_disconnected_toast, sensor.getTrackSensorManagerLabel(this) + " " +
							sensor.address));
				}
				sensorsChanged = true;
			}
		}
		else
		{
			// Connection
			if (external)
			{
				saveSensor(sensor);
				if (connectionToast)
				{
					Toaster.postToast(getString(R.string.sensor_connected_toast, sensor.getTrackSensorManagerLabel(this) + " " +
							sensor.address));
				}
			}
			sensorsChanged = true;
		}

		// Any real state change triggers reselection, including changes that keep the connected
		// flag the same.
		if (currentState != null && !currentState.equals(previousState))
		{
			sensorsChanged = true;
		}
	}

	public void saveSensor(TrackSensor sensor)
	{
		// Known ids are persisted immediately on every save, so a sensor that connected once
		// survives a restart.
		String sensorId = sensor.getId();
		knownSensorIds.put(sensorId, sensorId);
		saveKnownSensorIds();
	}

	/**
	 * Synchronized so that concurrent saves and forgets do not interleave their writes. Each id is
	 * followed by a comma, for example "a,b,".
	 */
	private synchronized void saveKnownSensorIds()
	{
		StringBuilder sb = new StringBuilder();
		// Called through AbstractMap so the Set-returning keySet() is used
		for (String id : ((AbstractMap<String, String>) knownSensorIds).keySet())
		{
			sb.append(id);
			sb.append(",");
		}
		AppSettings.putString("sensor.known.ids", sb.toString());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A null key means "reload everything", as onCreate uses; otherwise only the branch for
		// the changed key runs.
		if (key == null || "notification_phone_call".equals(key))
		{
			phoneCallNotification = AppSettings.getBoolean2("notification_phone_call", false);
		}

		if (key == null || "sensor_connection_toast_enabled".equals(key))
		{
			this.connectionToast = AppSettings.getBoolean2("sensor_connection_toast_enabled", false);
		}

		if (key == null || "discovery_devices_btle".equals(key))
		{
			this.btleEnabled = AppSettings.getBoolean2("discovery_devices_btle", true);
		}

		if (key == null || "discovery_devices_btclassic".equals(key))
		{
			this.btClassicEnabled = AppSettings.getBoolean2("discovery_devices_btclassic", false);
		}

		if (key == null || "discovery_devices_antp".equals(key))
		{
			this.antPlusEnabled = AppSettings.getBoolean2("discovery_devices_antp", true);
		}

		if (key == null || "sensors_discovery_autodiscovery".equals(key))
		{
			this.discoveryEnabled = AppSettings.getBoolean2("sensors_discovery_autodiscovery", false);
			// Starts or cancels the periodic reconnect timer to match the new value.
			manageDiscoveryTimer(discoveryEnabled);
		}

		if (key == null || "notification_configuration".equals(key))
		{
			this.notificationConfiguration = AppSettings.getNotificationConfiguration();
		}
	}

	/**
	 * Synchronized so that the initial load, stopDiscovery and connectSensor never reconcile the
	 * registry at the same time. With connect false it registers the internal sensors, reconciles
	 * the given sensors and scans bonded devices. With connect true it reconciles only the given
	 * sensors and assigns default connector names to those that still lack one.
	 */
	@SuppressLint("NewApi")
	private synchronized void updateSensors(Collection<TrackSensor> sensors, boolean connect)
	{
		if (!connect)
		{
			// The internal sensors use the same string as device key and connector name, and
			// appendToKnown makes them known so registerSensor accepts them.
			updateSensorEntry(ConnectionType.INT, "InternalOrientation", "InternalOrientation", true);
			updateSensorEntry(ConnectionType.INT, "InternalPedometer", "InternalPedometer", true);
			updateSensorEntry(ConnectionType.INT, "InternalLocationGAPI", "InternalLocationGAPI", true);
			updateSensorEntry(ConnectionType.INT, "InternalLocationLegacy", "InternalLocationLegacy", true);
			updateSensorEntry(ConnectionType.INT, "InternalHeartRate", "InternalHeartRate", true);
			updateSensorEntry(ConnectionType.INT, "InternalHearRateCamera", "InternalHearRateCamera", true);
			updateSensorEntry(ConnectionType.INT, "InternalActivityIntensity", "InternalActivityIntensity", true);
			updateSensorEntry(ConnectionType.INT, "InternalSleep", "InternalSleep", true);
		}

		if (sensors != null)
		{
			for (TrackSensor sensor : sensors)
			{
				if (ConnectionType.ANT2.equals(sensor.getSensorFamily()))
				{
					refreshSensor(sensor);
					// The first refresh leaves a sensor with no name unregistered. When
					// connecting, a name derived from the ANT+ device type is set and the sensor
					// refreshed again; other device types stay unregistered.
					if (connect && sensor.getSensorManagerName() == null && sensor.extraAntPlusDeviceType != null)
					{
						switch (sensor.extraAntPlusDeviceType)
						{
						case HEARTRATE:
							sensor.sensorManagerName = "HeartRateAntPlus";
							refreshSensor(sensor);
							break;
						case BIKE_CADENCE:
						case BIKE_SPD:
						case BIKE_SPDCAD:
							sensor.sensorManagerName = "BikeCadenceAntPlusSensorManager";
							refreshSensor(sensor);
							break;

						case BIKE_POWER:
							sensor.sensorManagerName = "BikePowerAntPlusSensorManager";
							refreshSensor(sensor);
							break;
						default:
							break;
						}
					}
				}
			}
		}

		// The Bluetooth steps below run only while an adapter exists and is switched on.
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
		{
			if (sensors != null)
			{
				for (TrackSensor sensor : sensors)
				{
					if (ConnectionType.BTLE.equals(sensor.getSensorFamily()))
					{
						if (isBluetoothLeEnabled())
						{
							refreshSensor(sensor);
							// Sensors without a known connector use the generic one
							if (connect && sensor.getSensorManagerName() == null)
							{
								// The first refresh leaves a sensor with no name unregistered, so
								// when connecting it retries with the generic connector.
								sensor.sensorManagerName = "GenericBLE";
								refreshSensor(sensor);
							}
						}
					}
					else if (ConnectionType.BT.equals(sensor.getSensorFamily()))
					{
						refreshSensor(sensor);
					}
				}
			}

			if (!connect)
			{
				for (BluetoothDevice candidate : bluetoothAdapter.getBondedDevices())
				{
					String deviceKey = candidate.getAddress();
					int type = getDeviceType(candidate);

					// Bonded LE and dual devices not yet registered get an LE entry under the
					// stored connector. appendToKnown is false, so only ids that are already known
					// get registered, and a missing stored name does nothing.
					if ((type == 2 /*BluetoothDevice.DEVICE_TYPE_LE*/ || type == 3 /*BluetoothDevice.DEVICE_TYPE_DUAL*/)
							&& findSensor(TrackSensor.createId(ConnectionType.BTLE, deviceKey)) == null)
					{
						String connectorName = AppSettings.getString2(TrackSensor.createId(ConnectionType.BTLE, deviceKey) + ".name", null);
						updateSensorEntry(ConnectionType.BTLE, deviceKey, connectorName, false);
					}
					// Unknown type is treated as classic
					if (type != 1 /*BluetoothDevice.DEVICE_TYPE_CLASSIC*/ && type != 0
							|| findSensor(TrackSensor.createId(ConnectionType.BT, deviceKey)) != null)
					{
						// Dual and LE-only devices never get a classic entry, and already
						// registered classic devices are left alone; unknown (0) and classic
						// devices continue below.
						continue;
					}

					String connectorName = AppSettings.getString2(TrackSensor.createId(ConnectionType.BT, deviceKey) + ".name", null);
					updateSensorEntry(ConnectionType.BT, deviceKey, connectorName, false);
				}
			}
		}
	}

	/**
	 * Runs updateSensors on the caller's thread and may wait for that synchronized method's lock.
	 */
	public void connectSensor(TrackSensor sensor)
	{
		List<TrackSensor> l = new ArrayList<>();
		l.add(sensor);
		updateSensors(l, true);
	}

	/**
	 * Refuses sensors that are not manageable and ids that are not known. Accepted sensors are
	 * flagged for reselection, and a needed sensor is reset at once so it starts connecting.
	 */
	private void registerSensor(TrackSensor sensor)
	{
		String autoKey = sensor.getId();

		if (!sensor.isManageable())
		{
			return;
		}
		if (!isKnownSensor(autoKey))
		{
			return;
		}

		sensor.useForTracking = AppSettings.getBoolean2(autoKey + ".enabled", true);
		sensorsByKey.put(autoKey, sensor);
		sensorsChanged = true;
		if (sensor.isNeeded())
		{
			resetSensor(sensor);
		}
	}

	public void removeMessageListener(MessageListener listener)
	{
		// Any removal that leaves the map empty sets the flag, even when the listener was absent
		// or the map was already empty.
		antListeners.remove(listener);
		if (antListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	public void removeActivityListener(ActivityRecognitionService.ActivityRecognitionListener listener)
	{
		ActivityRecognitionService activityRecognition = activityRecognitionHolder.service;
		if (activityRecognition != null) activityRecognition.removeListener(listener);
	}

	public void removeProgressListener(ProgressListener listener)
	{
		cadenceListeners.remove(listener);
		if (cadenceListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	public void removeStatusListener(StatusListener listener)
	{
		intervalListeners.remove(listener);
		if (intervalListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	public void removeLocationListener(LocationUpdateListener listener)
	{
		locationListeners.remove(listener);
		if (locationListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	public void removeCoordinateListener(CoordinateListener listener)
	{
		gpsListeners.remove(listener);
		if (gpsListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	public void removeSummaryListener(SummaryListener listener)
	{
		sensorDataListeners.remove(listener);
		if (sensorDataListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	public void removeValueListener(ValueListener listener)
	{
		speedListeners.remove(listener);
		if (speedListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	public void removeStateListener(SensorRecorder listener)
	{
		stateListeners.remove(listener);
		if (stateListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	public void removeColorListener(ColorListener listener)
	{
		pedometerListeners.remove(listener);
		if (pedometerListeners.isEmpty())
		{
			sensorsChanged = true;
		}
	}

	/**
	 * Releases the manager, deletes the stored connector name and the known id, and then
	 * unregisters. The sensor will not be registered again until it is saved as known once more.
	 */
	public void forgetSensor(TrackSensor sensor)
	{
		String deviceKey = sensor.getId();
		if (sensor.sensorManager != null)
		{
			sensor.sensorManager.release();
		}
		AppSettings.remove(deviceKey + ".name");
		knownSensorIds.remove(deviceKey);
		saveKnownSensorIds();

		removeSensor(sensor);
		sensorsChanged = true;
	}

	public void removeToggleListener(ToggleListener listener)
	{
		connectionListeners.remove(listener);
	}

	public void removeSensorListener(SensorListener listener)
	{
		updateListeners.remove(listener);
	}

	/**
	 * The connector name is always stored. A manager is built only when the family and name match
	 * a branch, so an unmatched name leaves sensorManager as it was. Classic sensors return early
	 * without an adapter, while LE constructors receive whatever getBluetoothAdapter returns, null
	 * included.
	 */
	private void setSensorManager(TrackSensor sensor, String e)
	{
		sensor.sensorManagerName = e;
		if (ConnectionType.BT.equals(sensor.getSensorFamily()))
		{
			BluetoothAdapter adapter = getBluetoothAdapter();
			if (adapter == null) return;
			if (e.equals("PolarBT"))
				sensor.sensorManager = new PolarBluetoothSensor(sensor, adapter, this);
			else if (e.equals("ZephyrBT"))
				sensor.sensorManager = new ZephyrBluetoothSensor(sensor, adapter, this);
			else if (e.equals("GenericGpsBT"))
				sensor.sensorManager = new GpsBluetoothSensor(sensor, adapter, this);
		}
		else if (ConnectionType.BTLE.equals(sensor.getSensorFamily()))
		{
			BluetoothAdapter adapter = getBluetoothAdapter();
			if (e.equals("MiBand1"))
				sensor.sensorManager = new MiBand1Sensor(sensor, adapter, this, this);
			else if (e.equals("MiBand2"))
				sensor.sensorManager = new MiBand2Sensor(sensor, adapter, this, this);
			else if (e.equals("GetFit-X8S"))
				sensor.sensorManager = new GetFitX8SSensor(sensor, adapter, this, this);
			else if (e.equals("GetFit-X64"))
				sensor.sensorManager = new GetFitX64Sensor(sensor, adapter, this, this);
			else if (e.equals("GetFit"))
				sensor.sensorManager = new GetFitGenericSensor(sensor, adapter, this, this);
			else if (e.equals("YDY-P102"))
				sensor.sensorManager = new YdyP102Sensor(sensor, adapter, this, this);
			else if (e.equals("ID107HR"))
				sensor.sensorManager = new Id107HrSensor(sensor, adapter, this, this);
			else if (e.equals("DFIT"))
				sensor.sensorManager = new DfitSensor(sensor, adapter, this, this);
			else if (e.equals("VidonnX5"))
				sensor.sensorManager = new VidonnX5Sensor(sensor, adapter, this, this);
			else if (e.equals("MiScale"))
				sensor.sensorManager = new MiScaleSensor(sensor, this);
			else if (e.equals("GenericBLE"))
				sensor.sensorManager = new GenericBleSensor(sensor, adapter, this, this);

		}
		else if (ConnectionType.ANT2.equals(sensor.getSensorFamily()))
		{
			if (e.equals("HeartRateAntPlus"))
				sensor.sensorManager = new AntPlusHeartRateSensor(sensor, this, this);
			else if (e.equals("BikeCadenceAntPlusSensorManager"))
				sensor.sensorManager = new BikeCadenceSensor(sensor, this, this);
			else if (e.equals("BikePowerAntPlusSensorManager"))
				sensor.sensorManager = new BikePowerSensor(sensor, this, this);
		}
		else if (ConnectionType.INT.equals(sensor.getSensorFamily()))
		{
			if (e.equals("InternalPedometer"))
				sensor.sensorManager = new PedometerSensor(sensor, this, this);
			else if (e.equals("InternalOrientation"))
				sensor.sensorManager = new OrientationSensor(sensor, this, this);
			else if (e.equals("InternalLocationGAPI"))
				sensor.sensorManager = new GoogleLocationService(sensor, this, this);
			else if (e.equals("InternalLocationLegacy"))
				sensor.sensorManager = new LegacyLocationSensor(sensor, this, this);
			else if (e.equals("InternalHeartRate"))
				sensor.sensorManager = new HeartRateSensorService(sensor, this, this);
			else if (e.equals("InternalHearRateCamera"))
				sensor.sensorManager = new CameraHeartRateService(sensor, this);
			else if (e.equals("InternalActivityIntensity"))
				sensor.sensorManager = new ActivityIntensityService(sensor, this, this);
			else if (e.equals("InternalSleep"))
				sensor.sensorManager = new SleepSensor(sensor, this, this);
		}
	}

	/**
	 * The tracking flag is flipped at once, so later isNeeded calls see it, while wasNeeded keeps
	 * the earlier answer. The preference write and any stop or reset run on connectExecutor.
	 * Example: a needed sensor being disabled is stopped; an unneeded DISCONNECTED or NO sensor
	 * that becomes needed is reset.
	 */
	public void setSensorEnabled(final TrackSensor sensor, final boolean useForTracking)
	{
		final boolean wasNeeded = sensor.isNeeded();
		sensor.useForTracking = useForTracking;
		connectExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				AppSettings.putBoolean(sensor.getId() + ".enabled", useForTracking);
				if (wasNeeded)
				{
					if (!sensor.isNeeded())
					{
						sensor.sensorManager.stop();
					}
				}
				else
				{
					if (sensor.isNeeded() && (sensor.getSensorState().equals(SensorState.DISCONNECTED) || sensor
							.getSensorState().equals(SensorState.NO)))
					{
						resetSensor(sensor);
					}
				}
				sensorsChanged = true;
			}
		});
	}

	/**
	 * On ringing, one task repeats after 1 s and then every 4 s while the call still rings. times
	 * runs from 15 down to 0, so at most 16 alerts are sent, the last about 61 s in; the next run
	 * cancels the task and sends a null-configuration alert. A second ringing start while the task
	 * exists does nothing. The stop branch sends the null alert and cancels the task but keeps
	 * phoneTimer for reuse.
	 */
	private void handlePhoneRinging(boolean phoneState, String phoneNumber)
	{
		synchronized (phoneReceiver)
		{
			if (phoneState)
			{
				if (phoneTimer == null)
				{
					phoneTimer = new Timer(this.getClass().getSimpleName() + "_pho");
				}
				if (phoneTask == null)
				{
					phoneTask = new TimerTask()
					{
						int times = 15;

						@Override
						public void run()
						{
							if (GliderunCallReceiver.ringing.get() && times >= 0)
							{
								// Uses the configuration stored for the phone application and
								// falls back to the default phone configuration only when
								// phone-call notification is on. A null result still reaches
								// shouldDeliver, which then alerts with the sensors' defaults.
								NotificationApplicationConfiguration nac = notificationConfiguration.getNotificationApplicationConfigurationByPackageName("com" +
										".android.phone");

								if (nac == null && phoneCallNotification)
								{
									nac = NotificationApplicationConfiguration.DEFAULT_PHONE;
								}
								shouldDeliver(nac);
							}
							else
							{
								cancel();
								phoneTask = null;
								shouldDeliver(null);
							}
							times--;
						}
					};
					phoneTimer.schedule(phoneTask, 1000, 4000);
				}
			}
			else
			{
				shouldDeliver(null);
				if (phoneTask != null)
				{
					phoneTask.cancel();
					phoneTask = null;
				}
			}
		}
	}

	/**
	 * Synchronized because the preference listener and onDestroy can both toggle it. The task
	 * first runs 3 min after the timer is created and then every 6 min.
	 */
	private synchronized void manageDiscoveryTimer(boolean state)
	{
		if (state)
		{
			if (discoveryTimer == null)
			{
				discoveryTimer = new Timer(this.getClass().getSimpleName());

				discoveryTimer.schedule(new TimerTask()
				{
					private boolean running;

					@Override
					public void run()
					{
						if (running) return;
						running = true;

						Set<String> deviceKeys = new HashSet<>();
						for (TrackSensor sensor : sortedSensors())
						{
							String sensorId = sensor.getId();
							// Needed DISCONNECTED sensors whose manager is not enabled are reset
							// in place. Needed, externally discoverable sensors in state NO are
							// collected for a connection attempt.
							if (sensor.getSensorState().equals(SensorState.DISCONNECTED))
							{
								if (sensor.isNeeded())
								{
									if (sensor.sensorManager != null && sensor.sensorManager.isEnabled())
									{
										continue;
									}
									resetSensor(sensor);
								}
							}
							else if (sensor.getSensorState().equals(SensorState.NO) && sensor.isNeeded() && sensor.isExternallyDiscoverable())
							{
								deviceKeys.add(sensorId);
							}
						}

						Set<String> scannerKeys = ((AbstractMap<String, String>) knownSensorIds).keySet();
						for (String deviceKey : scannerKeys)
						{
							// Known ids with no registration are added only when their enabled
							// preference is true, and that preference defaults to false here.
							if (findSensor(deviceKey) == null)
							{
								boolean isEnabled = isSensorEnabled(deviceKey);
								if (isEnabled)
								{
									deviceKeys.add(deviceKey);
								}
							}
						}

						if (!deviceKeys.isEmpty())
						{
							connectKnownDevices(deviceKeys);
						}
						running = false;
					}
				}, 3 * 60 * 1000, 6 * 60 * 1000);
			}
		}
		else
		{
			if (discoveryTimer != null)
			{
				discoveryTimer.cancel();
				discoveryTimer.purge();
				discoveryTimer = null;
			}
		}
	}

	/**
	 * A sensor whose check throws is logged and treated as not busy.
	 */
	public boolean isBusyConnecting()
	{
		for (TrackSensor s : sensorsByKey.values())
		{
			try
			{
				if (s.isBusyConnecting())
				{
					return true;
				}
			}
			catch (Exception ex)
			{
				Logs.logException(TAG, ex);
			}
		}
		return false;
	}

	public void startDiscovery()
	{
		// Logs a trace when called on the main thread, because this method can sleep and do
		// Bluetooth work.
		if (AppUtils.isOnMainThread())
		{
			Logs.logTrack();
		}

		// With stop-on-find set and a connection in progress, the round is deferred: the pending
		// flag is set and listeners are told the service is busy.
		if (AppSettings.getBoolean2("sensors_discovery_stop_on_find", false) && isBusyConnecting())
		{
			if (connectionToast)
			{
				Toaster.postToast(getString(R.string.sensors_discovery_wait_connection));
			}
			discoveryStopPending = true;
			notifyPhoneState(discovering.get(), true);
			return;
		}

		if (discovering.compareAndSet(false, true))
		{
			// A new round forgets the previous round's results and tells listeners that discovery
			// started.
			discoveredSensors.clear();
			notifyPhoneState(discovering.get(), isBusyConnecting());

			if (isBluetoothLeEnabled() || isBluetoothClassicEnabled())
			{
				PermissionHelper.requestBluetooth(this);
				PermissionHelper.requestLocation(false, this);

				// Known devices are handled before scanning, then every bonded device, each with
				// Integer.MIN_VALUE as "no RSSI". Any of these may connect a sensor or stop the
				// round on find.
				connectKnownDevices(((AbstractMap<String, String>) knownSensorIds).keySet());

				BluetoothAdapter adapter = getBluetoothAdapter();
				if (adapter != null)
				{
					// Known bonded devices first
					for (BluetoothDevice device : adapter.getBondedDevices())
					{
						handleScanResult(device, Integer.MIN_VALUE, null);
					}
				}
			}

			// A known device handled above may already have ended this round.
			if (!discovering.get()) return;

			if (isBluetoothLeEnabled())
			{
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				if (bluetoothAdapter != null)
				{
					if (useLegacyLeScan())
					{
						if (leScanCallback == null) leScanCallback = new PreLollipopScanCallback();
						bluetoothAdapter.startLeScan(leScanCallback);
					}
					else
					{
						if (leScanner == null)
						{
							leScanner = new LollipopScanCallback();
							bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
							// Low-latency mode with an empty filter list reports every advertising
							// device.
							scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
							scanFilters = new ArrayList<>();
						}
						PermissionHelper.requestLocation(true, this);
						bluetoothLeScanner.startScan(scanFilters, scanSettings, leScanner);
					}
				}
			}

			if (isBluetoothClassicEnabled())
			{
				// Waits four seconds first and then rechecks stop-on-find, because connections
				// started above may still be running.
				if (pauseBeforeDiscovery)
				{
					try
					{
						Thread.sleep(4000);
					}
					catch (InterruptedException e)
					{
					}
				}

				if (AppSettings.getBoolean2("sensors_discovery_stop_on_find", false) && isBusyConnecting())
				{
					if (connectionToast)
					{
						Toaster.postToast(getString(R.string.sensors_discovery_wait_connection));
					}
					discoveryStopPending = true;
				}
				else
				{
					BluetoothAdapter adapter = getBluetoothAdapter();
					if (adapter != null) adapter.startDiscovery();
				}
			}

			// ANT+ results only fill discoveredSensors, keyed by device number, with the device
			// type and any stored connector name. Registration happens when stopDiscovery passes
			// them to updateSensors.
			if (antPlusEnabled)
			{
				final MultiDeviceSearch.SearchCallbacks searchCallback = new MultiDeviceSearch.SearchCallbacks()
				{
					@Override
					public void onDeviceFound(MultiDeviceSearch.MultiDeviceSearchResult deviceFound)
					{
						ConnectionType family = ConnectionType.ANT2;
						int deviceNumber = deviceFound.getAntDeviceNumber();
						String name = deviceFound.getDeviceDisplayName();
						com.dsi.ant.plugins.antplus.pcc.defines.DeviceType deviceType = deviceFound.getAntDeviceType();
						String deviceKey = String.valueOf(deviceNumber);

						boolean changed = false;
						String autoId = TrackSensor.createId(family, deviceKey);
						TrackSensor newSensor = findSensor(autoId);
						TrackSensor sensor = discoveredSensors.get(autoId);
						if (sensor == null)
						{
							if (newSensor == null)
							{
								newSensor = createSensor(family, deviceKey); // just discovered
								newSensor.extraAntPlusDeviceType = deviceType;
								newSensor.sensorManagerName = AppSettings.getString2(autoId + ".name", null);
							}
							sensor = newSensor;
							discoveredSensors.put(autoId, sensor);
						}

						String description = (name != null ? name + " " : "") + deviceNumber;
						if (!description.equals(sensor.description))
						{
							sensor.description = description;
							changed = true;
						}

						if (sensor.getSensorManagerName() == null)
						{
							String autoName = AppSettings.getString2(autoId + ".name", null);

							if (autoName != null)
							{
								sensor.sensorManagerName = autoName;
							}
						}

						if (changed)
						{
							notifyPhoneState(discovering.get(), isBusyConnecting());
						}
					}

					@Override
					public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport)
					{
						if (rssiSupport == MultiDeviceSearch.RssiSupport.UNAVAILABLE)
						{
							Toast.makeText(SensorService.this, "Rssi information not available.", Toast.LENGTH_SHORT).show();
						}
						else if (rssiSupport == MultiDeviceSearch.RssiSupport.UNKNOWN_OLDSERVICE)
						{
							Toast.makeText(SensorService.this, "Rssi might be supported. Please upgrade the plugin service.", Toast.LENGTH_SHORT).show();
						}
					}

				};
				final MultiDeviceSearch.RssiCallback stateCallback = new MultiDeviceSearch.RssiCallback()
				{
				};

				// The search is created on the main looper, and any earlier search is closed first
				// so only one stays open.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						if (antPlusSearch != null) antPlusSearch.close();
						antPlusSearch = new MultiDeviceSearch(SensorService.this,
								EnumSet.allOf(com.dsi.ant.plugins.antplus.pcc.defines.DeviceType.class), searchCallback, stateCallback);
					}
				});
			}

			// Each round ends after 10 s with external=false, so a pending request can start the
			// next round.
			new Timer(this.getClass().getSimpleName() + "_sdco").schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					stopDiscovery(false);
				}
			}, 10000);
		}
		else
		{
			// A start request during a running round is remembered, and the round restarts when
			// the current one stops.
			discoveryStopPending = true;
		}
	}

	/**
	 * Builds a device from each stored address and feeds it through handleScanResult as if it had
	 * been found. getRemoteDevice throws IllegalArgumentException for a malformed address, and
	 * such ids are skipped.
	 */
	public void connectKnownDevices(Set<String> knownSensorIds)
	{
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter == null) return; // Bluetooth not available

		for (String k : knownSensorIds)
		{
			if (AppSettings.getString2(k + ".name", null) != null && TrackSensor.isBluetoothClassic(k) || TrackSensor.isBluetoothLE(k))
			{
				try
				{
					BluetoothDevice device = adapter.getRemoteDevice(TrackSensor.getAddress(k));
					if (device != null)
					{
						handleScanResult(device, Integer.MIN_VALUE, null);
					}
				}
				catch (IllegalArgumentException ex)
				{
				}
			}
		}
	}

	/**
	 * Does nothing unless a round is running. It stops LE scanning, registers the round's results
	 * when LE autoconnect or ANT+ is on, and drops registered BTLE or BT sensors whose transport
	 * is disabled. It then clears discovering and, for a non-external stop with a pending request,
	 * starts the next round unless stop-on-find is waiting on a busy connection. An external stop
	 * never restarts.
	 */
	public void stopDiscovery(boolean external)
	{
		if (discovering.get())
		{
			boolean discoveryService = false;
			Set<TrackSensor> sensorsToDelete = new HashSet<>();
			if (isBluetoothLeEnabled())
			{
				BluetoothAdapter adapter = getBluetoothAdapter();
				if (adapter != null)
				{
					if (useLegacyLeScan())
					{
						if (leScanCallback != null) adapter.stopLeScan(leScanCallback);
					}
					else
					{
						// stopScan receives the same callback object that startScan was given,
						// which the platform needs to match the scan.
						if (leScanner != null) bluetoothLeScanner.stopScan(leScanner);
					}

					if (AppSettings.getBoolean2("sensors_discovery_autoconnect", true))
					{
						discoveryService = true;
					}
				}
			}
			else
			{
				for (TrackSensor sensor : sensorsByKey.values())
				{
					if (ConnectionType.BTLE.equals(sensor.getSensorFamily()))
					{
						sensorsToDelete.add(sensor);
					}
				}
			}

			if (!isBluetoothClassicEnabled())
			{
				for (TrackSensor sensor : sensorsByKey.values())
				{
					if (ConnectionType.BT.equals(sensor.getSensorFamily()))
					{
						sensorsToDelete.add(sensor);
					}
				}
			}

			if (antPlusEnabled)
			{
				discoveryService = true;
			}

			if (discoveryService)
			{
				updateSensors(discoveredSensors.values(), false);
			}

			for (TrackSensor sensor : sensorsToDelete)
			{
				removeSensor(sensor);
			}

			discovering.set(false);
			sensorsChanged = true;
			if (discoveryStopPending)
			{
				discoveryStopPending = false;
				if (!external)
				{
					if (AppSettings.getBoolean2("sensors_discovery_stop_on_find", false) && isBusyConnecting())
					{
						if (connectionToast)
						{
							Toaster.postToast(getString(R.string.sensors_discovery_wait_connection));
						}
						discoveryStopPending = true;
						notifyPhoneState(discovering.get(), true);
						return;
					}
					// Restarting off this thread keeps the caller, often a timer thread, from
					// blocking in startDiscovery's sleep.
					new AsyncTask()
					{
						@Override
						protected Object doInBackground(Object[] params)
						{
							startDiscovery();
							return null;
						}
					}.executeOnExecutor(AppUtils.serialExecutorD, new Void[0]); // Serial executor
				}
				else
				{
					notifyPhoneState(discovering.get(), isBusyConnecting());
				}
			}
			else
			{
				notifyPhoneState(discovering.get(), isBusyConnecting());
			}
		}
	}

	/**
	 * User driven disconnection disregards "needed" property.
	 */
	public void disconnectSensor(final TrackSensor sensor)
	{
		// User-driven disconnection: stop runs on a new thread and the sensor stays registered.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				sensor.sensorManager.stop();
			}
		}).start();
	}

	/**
	 * Null is ignored. The manager is stopped before the entry is removed, and reselection is
	 * flagged.
	 */
	private void removeSensor(TrackSensor sensor)
	{
		if (sensor == null)
		{
			return;
		}
		if (sensor.sensorManager != null)
		{
			sensor.sensorManager.stop();
		}
		sensorsByKey.remove(sensor.getId());
		sensorsChanged = true;
	}

	@Override
	public void onLocation(Location location)
	{
		// Locations are forwarded only and not cached; getTrackingLocation asks the providers
		// directly.
		for (LocationUpdateListener listener : locationListeners.values())
		{
			listener.onLocation(location);
		}
	}

	/**
	 * Handles a scan result: creates discovered sensors, identifies their connector and, for known sensors, launches the connection.
	 */
	private void handleScanResult(BluetoothDevice d, int rssi, ScanResult scanResult)
	{
		if (d == null) return;
		// Guards against callbacks arriving before onCreate has created the registry.
		if (sensorsByKey == null) return;

		ConnectionType family;
		// Anything not reported as classic, including unknown and dual devices, is handled as LE.
		if (getDeviceType(d) == 1/*BluetoothDevice.DEVICE_TYPE_CLASSIC*/)
		{
			family = ConnectionType.BT;
		}
		else
		{
			family = ConnectionType.BTLE;
		}

		// Integer.MIN_VALUE marks devices handled without a scan, which show an RSSI of 0.
		if (rssi == Integer.MIN_VALUE)
		{
			rssi = 0;
		}

		try
		{
			String deviceKey = d.getAddress();
			String autoId = TrackSensor.createId(family, deviceKey);
			boolean changed = false;
			TrackSensor newSensor = findSensor(autoId);
			TrackSensor sensor = discoveredSensors.get(autoId);
			if (sensor == null)
			{
				if (newSensor == null)
				{
					newSensor = createSensor(family, deviceKey); // Just discovered
					newSensor.sensorManagerName = AppSettings.getString2(autoId + ".name", null);
				}
				sensor = newSensor;
				discoveredSensors.put(autoId, sensor);
			}

			String name = d.getName();
			// The RSSI and bond state are part of the description, so a change in either marks the
			// result as changed and listeners are notified.
			String description = (name != null ? name + " " : "") + d.getAddress() + " [rssi: " + rssi + ", b:" + d.getBondState() + "]";
			if (!description.equals(sensor.description))
			{
				sensor.description = description;
				changed = true;
			}

			// The first matching connector wins, so the order of these checks matters; a stored
			// connector name is used only when none matches.
			if (MiBand1Sensor.matches(sensor, d))
			{
				if (!"MiBand1".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "MiBand1";
					changed = true;
				}
			}
			else if (MiBand2Sensor.isMiBand2Device(sensor, d))
			{
				if (!"MiBand2".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "MiBand2";
					changed = true;
				}
			}
			else if (GetFitX8SSensor.matches(sensor, d))
			{
				if (!"GetFit-X8S".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "GetFit-X8S";
					changed = true;
				}
			}
			else if (GetFitX64Sensor.matches(sensor, d))
			{
				if (!"GetFit-X64".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "GetFit-X64";
					changed = true;
				}
			}
			else if (GetFitGenericSensor.matches(sensor, d))
			{
				if (!"GetFit".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "GetFit";
					changed = true;
				}
			}
			else if (YdyP102Sensor.matchesDevice(sensor, d))
			{
				if (!"YDY-P102".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "YDY-P102";
					changed = true;
				}
			}
			else if (Id107HrSensor.matches(sensor, d))
			{
				if (!"ID107HR".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "ID107HR";
					changed = true;
				}
			}
			else if (DfitSensor.matches(sensor, d))
			{
				if (!"DFIT".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "DFIT";
					changed = true;
				}
			}
			else if (VidonnX5Sensor.matchesDevice(sensor, d))
			{
				if (!"VidonnX5".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "VidonnX5";
					changed = true;
				}
			}
			else if (MiScaleSensor.isMiScale(sensor, d))
			{
				if (!"MiScale".equals(sensor.getSensorManagerName()))
				{
					sensor.sensorManagerName = "MiScale";
					changed = true;
				}
				// The scan result is passed on to parseWeight; the bonded-device and legacy paths
				// pass null.
				MiScaleSensor.parseWeight(scanResult, this);
			}
			else if (sensor.getSensorManagerName() == null)
			{
				String autoName = AppSettings.getString2(autoId + ".name", null);

				if (autoName != null)
				{
					sensor.sensorManagerName = autoName;
				}
			}

			// Unlike the classic receiver, stop-on-find here stops with external=false, so a
			// pending request can start a new round.
			if (isKnownSensor(sensor.getId()) && (sensor.sensorManager == null || sensor.sensorManager.getState().equals(SensorState.NO)))
			{
				if (AppSettings.getBoolean2("sensors_discovery_stop_on_find", false))
				{
					stopDiscovery(false);
				}
				else if (AppSettings.getBoolean2("sensors_discovery_autoconnect", true))
				{
					connectSensor(sensor);
				}
			}

			if (changed)
			{
				notifyPhoneState(discovering.get(), isBusyConnecting());
			}

		}
		catch (NullPointerException ex)
		{
			return;
		}
	}

	public final class LocalBinder extends Binder implements ServiceProvider
	{
		@Override
		public Object getService()
		{
			return SensorService.this;
		}
	}

	final class PreLollipopScanCallback implements BluetoothAdapter.LeScanCallback
	{

		private PreLollipopScanCallback()
		{
		}

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			// The raw scan record is not passed on, so connector matching sees only the device.
			handleScanResult(device, rssi, null);
		}
	}

	final class LollipopScanCallback extends ScanCallback
	{

		private LollipopScanCallback()
		{
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			handleScanResult(result.getDevice(), result.getRssi(), result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			// Each batched result goes through the same handler as a single result.
			for (ScanResult r : results)
			{
				handleScanResult(r.getDevice(), r.getRssi(), r);
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			// A failed scan is only logged; discovering stays set until the 10-s timer or another
			// caller stops the round.
			Logs.logFormatted(TAG, "onScanFailed %s", Integer.valueOf(errorCode));
		}
	}
}
