/*
 * Drives a BLE wristband through one main service: commands are queued as operations written to
 * the control characteristic, and reports arrive as notifications on the properties
 * characteristic, which handleCharacteristicValue sorts by payload length. On connection it
 * enables those notifications, sets the band clock, alarms and body data, and may schedule an
 * activity sync. Per-band settings such as alarms, monitor flags, the sync flag and the last
 * synced point time live in AppSettings under keys that include the sensor config id. A sync moves
 * syncState from 0 to 1 when the data request is created and to 2 when the first 4-byte track
 * record arrives. It returns to 0 when SyncTrackTask finishes, when the request write reports a
 * failure, or on stop, and track records collect in trackPoints in the meantime. onPoll switches
 * the heart-rate meter on and off depending on status listeners and how old the last reading is.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.HtmlBuilder;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.settings.Alarm;
import com.torrolix.and.gliderun.domain.service.settings.Options;
import com.torrolix.and.gliderun.domain.service.sensor.ManagedSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorConfig;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCount;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCallback;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDataSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.buffer.LongWindow;
import com.torrolix.and.util.buffer.MovingMedian;
import com.torrolix.and.view.util.Toaster;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

// GetFit BLE wristband: alarms, call notifications, heart rate, steps and activity synchronization
@TargetApi(18)
public abstract class GetFitDevice extends BluetoothLeDevice implements SensorConfig, SensorCount, SensorStatus, //
		SensorCallback, SensorDataSource, ManagedSensor {

	/**
	 * Log tag used by SyncTrackTask when storing synced points throws.
	 */
	static final String TAG9 = GetFitDevice.class.getSimpleName();
	/**
	 * dumpServices matches the main service against this UUID and fetches the two characteristics
	 * below from it.
	 */
	public static final UUID MAIN_SERVICE_UUID = registerServiceUuid("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "getfit.service.main");
	/**
	 * Every command built in createOperation and in the nested alarm commands is written to this
	 * characteristic.
	 */
	public static final UUID CONTROL_CHARACTERISTIC_UUID = registerCharacteristicUuid("6e400002-b5a3-f393-e0a9-e50e24dcca9e", "getfit.characteristic.control");
	/**
	 * Heart rate, button, step and track reports all arrive as notifications here once
	 * MONITOR_PROPERTIES_START has been run.
	 */
	public static final UUID PROPERTIES_CHARACTERISTIC_UUID = registerCharacteristicUuid("6e400003-b5a3-f393-e0a9-e50e24dcca9e", "getfit.characteristic.properties");
	/**
	 * These four are filled by dumpServices and stay null until services are discovered;
	 * handleCharacteristicValue dereferences nameCharacteristic and propertiesCharacteristic
	 * without a null check.
	 */
	public BluetoothGattService mainService;
	public BluetoothGattCharacteristic controlCharacteristic;
	public BluetoothGattCharacteristic propertiesCharacteristic;
	public BluetoothGattCharacteristic nameCharacteristic;

	/**
	 * Text of the device name characteristic, set when a name read completes and shown in
	 * appendStatus.
	 */
	private String name;
	/**
	 * Last non-zero heart rate reported; heartRateTime holds the wall clock time it arrived, and
	 * onPoll uses that age to decide whether to switch the meter.
	 */
	private int heartRate;
	private long heartRateTime;
	/**
	 * Cached copy of the stored continuous-monitoring flag, loaded in activate and updated by its
	 * setter.
	 */
	private boolean heartRateMonitorContinuous;
	/**
	 * Time onPoll last switched the meter on; it limits how often ON commands are queued.
	 */
	private long heartRateMeterLastSwitch;
	/**
	 * Wall clock time of the last non-zero step report; the gap to the next report is the time
	 * delta used for the step rate.
	 */
	private long stepsLastReport;

	private int pendingRecords;
	/**
	 * Updated for every track record; SyncTimerTask treats a gap of more than four seconds as the
	 * end of the transfer.
	 */
	long lastDataTime;
	/**
	 * Points built during a sync, created when the first record arrives, read by SyncTrackTask,
	 * and set back to null once they are stored.
	 */
	ArrayList<TrackPoint> trackPoints;
	/**
	 * Points at or before this time are skipped, so minutes stored by an earlier sync are not
	 * added again; it is new Date(0) when no usable stored time exists.
	 */
	private Date lastTrackTime;
	private boolean trackTimeWarned;
	private int retryCount3;

	/**
	 * When false, step reports still update steps and the rate windows, but listeners are not
	 * told.
	 */
	private boolean pedometerMonitor;
	public MovingMedian stepDeltas = new MovingMedian(5);
	/**
	 * 0 idle, 1 requested, 2 receiving records; compareAndSet in createOperation lets only one
	 * sync start at a time.
	 */
	public AtomicInteger syncState = new AtomicInteger(0);

	/**
	 * -1 until the first step report, which only sets the baseline and gives a delta of 0.
	 */
	private long steps = -1;

	/**
	 * Paired windows of step deltas and time deltas between reports; their sums give steps per
	 * minute, so both are always cleared together.
	 */
	private LongWindow stepRateWindow = new LongWindow();
	private LongWindow timeRateWindow = new LongWindow();
	/**
	 * Cursor for track point times, moved back one minute per point across every record of a sync.
	 */
	private Calendar calendar = Calendar.getInstance();
	private BluetoothGattCallback gattCallback = new GattCallbacks();

	public GetFitDevice(TrackSensor trackSensor, BluetoothAdapter bluetoothAdapter, SensorHost sensorHost, Context context) {
		super(trackSensor, bluetoothAdapter, sensorHost, context);
	}

	// Big-endian unsigned value of count bytes starting at offset
	private static int readUnsignedInt(byte[] b, int offset, int count) {
		int value = 0;

		// A null or too-short array returns 0 instead of throwing, so callers cannot tell it apart
		// from a real zero.
		if ((b == null) || ((offset + count) > b.length)) {
			return value;
		}

		int shift = count - 1;

		for (int i = 0; i < count; i++) {
			// The & 255 turns a negative Java byte into 0..255 before shifting; for example bytes
			// 1 and 2 with count 2 give (1 << 8) + 2 = 258.
			value += (b[i + offset] & 255) << (8 * shift);
			shift--;
		}

		return value;
	}

	@Override
	public final BluetoothGattCallback getGattCallback() {
		return gattCallback;
	}

	@Override
	public final void disconnect() {
		// Disconnecting only aborts the queued and running operations through abortAll.
		abortAll();
	}

	@Override
	public final void onConnected() {
		// After the base class handles the connection, four operations are queued in this order:
		// enable property notifications, set the clock, send the three stored alarms, send height,
		// weight and stride.
		super.onConnected();

		pushOperation(createOperation(BtleCommand.MONITOR_PROPERTIES_START));
		pushOperation(createOperation(BtleCommand.DATE_SET));
		pushOperation(createOperation(BtleCommand.SET_ALARMS));
		pushOperation(createOperation(BtleCommand.SET_USER_INFO));

		// getLastActivityUpdate is 0 before the first sync, so the age is then the full epoch time
		// and passes the one-hour test.
		long lastTimeMillis = System.currentTimeMillis() - getLastActivityUpdate();

		// Request a sync shortly after connecting when the last one is older than an hour
		if (isSyncEnabled() && (lastTimeMillis > (60 * 60 * 1000L))) {
			// The Timer runs on its own thread; the task cancels and purges it after its single
			// run, ten seconds later, so that thread ends.
			final Timer timer = new Timer();

			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					startSync();
					timer.cancel();
					timer.purge();
				}
			}, 10 * 1000);
		}
	}

	@Override
	public final void configure(int position, boolean enabled, int hour, int minute, boolean onMonday, boolean onTuesday, boolean onWednesday, boolean onThursday,
			boolean onFriday, boolean onSaturday, boolean onSunday, boolean hourly, boolean radar) {

		// Alarm settings are stored as twelve comma-separated fields: enabled, seven weekday
		// flags, hourly, hour, minute, radar. For example, enabled at 7:30 on Monday only gives
		// true,true,false,false,false,false,false,false,false,7,30,false.
		String alarmSettings = enabled + "," + onMonday + "," + onTuesday + "," + onWednesday + "," + onThursday + "," + onFriday + "," + onSaturday + "," + onSunday + ","
				+ hourly + "," + hour + "," + minute + "," + radar;

		String existing = getAlarmSetting(position);

		// The value is written only when it differs from what is stored; nothing is sent to the
		// band here, since applyAlarms and SET_ALARMS do that.
		boolean update = (existing == null) || !existing.equals(alarmSettings);

		if (update) {
			AppSettings.putString("alarm." + position + "." + config.getId(), alarmSettings);
		}
	}

	@Override
	public final void checkTimeout() {
		super.checkTimeout();

		long lastTimeMillis = System.currentTimeMillis() - getLastActivityUpdate();

		// Once the base timeout check is done, a sync starts only when connected, enabled, not
		// already running and retryCount3 is under 5. A positive retryCount3 starts it at once;
		// otherwise the last sync must be over an hour old.
		if (state.connected && isSyncEnabled() && !isSyncing() && (retryCount3 < 5)) {
			if (retryCount3 > 0) {
				startSync();
			} else if (lastTimeMillis > (60 * 60 * 1000L)) {
				startSync();
			}
		}
	}

	@Override
	public final void applyAlarms(boolean setAutomatically) {
		// Queues the three stored alarms, then the lost-reminder on or off command, then the
		// hydration and sedentary commands; setAutomatically becomes the AlarmsCommand toast flag.
		pushOperation(new AlarmsCommand(new Alarm(getAlarmSetting(0)), new Alarm(getAlarmSetting(1)), new Alarm(getAlarmSetting(2)), setAutomatically));

		if (isDisconnectionAlarmEnabled()) {
			pushOperation(createOperation(BtleCommand.LOST_REPORT_ON));
		} else {
			pushOperation(createOperation(BtleCommand.LOST_REPORT_OFF));
		}

		pushOperation(new HydrationAlarmCommand(getHydrationAlarm()));
		pushOperation(new SedentaryAlarmCommand(getSedentaryAlarm()));
	}

	@Override
	public final String getAlarmSummary() {
		// Builds HTML with the three alarm descriptions separated by two breaks each, then
		// hydration, sedentary and lost-reminder lines only for those that are enabled.
		StringBuilder sb = new StringBuilder();

		sb.append(new Alarm(getAlarmSetting(0)).describe(false, context));
		HtmlBuilder.appendBreak(sb, true);
		HtmlBuilder.appendBreak(sb, true);
		sb.append(new Alarm(getAlarmSetting(1)).describe(false, context));
		HtmlBuilder.appendBreak(sb, true);
		HtmlBuilder.appendBreak(sb, true);
		sb.append(new Alarm(getAlarmSetting(2)).describe(false, context));

		Options hydrationAlarm = getHydrationAlarm();

		if (hydrationAlarm.lapEnabled) {
			HtmlBuilder.appendBreak(sb, true);
			HtmlBuilder.appendBreak(sb, true);
			sb.append("<b>HYDRATION</b> (" + hydrationAlarm.size + " min)");
		}

		Options sedentaryAlarm = getSedentaryAlarm();

		if (sedentaryAlarm.lapEnabled) {
			HtmlBuilder.appendBreak(sb, true);
			HtmlBuilder.appendBreak(sb, true);
			sb.append("<b>SEDENTARY</b> (" + sedentaryAlarm.size + " min)");
		}

		if (isDisconnectionAlarmEnabled()) {
			HtmlBuilder.appendBreak(sb, true);
			HtmlBuilder.appendBreak(sb, true);
			sb.append("<b>LOST REMINDER</b>");
		}

		return sb.toString();
	}

	@Override
	public final boolean isDisconnectionAlarmEnabled() {
		String disconnectSettings = AppSettings.getString2("alarm.disconnect." + config.getId(), null);

		// The enabled state is the lapEnabled field of the stored Options, written in the same
		// serialized form by setDisconnectionAlarmEnabled.
		return new Options(disconnectSettings).lapEnabled;
	}

	@Override
	public final Options getSedentaryAlarm() {
		String sedentarySettings = AppSettings.getString2("alarm.sedentary." + config.getId(), null);

		if (sedentarySettings != null) {
			return new Options(sedentarySettings);
		}

		// With no stored value, a fresh Options with a 90-minute interval is returned; its enabled
		// flag keeps whatever default Options gives.
		Options sedentaryAlarm = new Options();

		sedentaryAlarm.size = 90;

		return sedentaryAlarm;
	}

	@Override
	public final void setSedentaryAlarm(Options options) {
		AppSettings.putString("alarm.sedentary." + config.getId(), options.serialize());
	}

	@Override
	public final Options getHydrationAlarm() {
		String hydrationSettings = AppSettings.getString2("alarm.hydration." + config.getId(), null);

		if (hydrationSettings != null) {
			return new Options(hydrationSettings);
		}

		// The default is a 90-minute interval with 9 and 22 in x1 and x2 and 0 in y1 and y2;
		// HydrationAlarmCommand sends x1, x2 and size but not y1 or y2.
		Options hydrationAlarm = new Options();

		hydrationAlarm.size = 90;
		hydrationAlarm.x1 = 9;
		hydrationAlarm.y1 = 00;
		hydrationAlarm.x2 = 22;
		hydrationAlarm.y2 = 00;

		return hydrationAlarm;
	}

	@Override
	public final void setHydrationAlarm(Options options) {
		AppSettings.putString("alarm.hydration." + config.getId(), options.serialize());
	}

	@Override
	public final void setDisconnectionAlarmEnabled(boolean lostReminderAlarm) {
		// The flag is wrapped in Options so that isDisconnectionAlarmEnabled can read it back
		// through lapEnabled.
		Options options = new Options(lostReminderAlarm);

		AppSettings.putString("alarm.disconnect." + config.getId(), options.serialize());
	}

	@Override
	public final int getBatteryLevel() {
		// The battery level is the base class field intValue; this class never assigns it.
		return intValue;
	}

	@Override
	public final void notifyCall(boolean performAlert, NotificationApplicationConfiguration notificationAlarm, boolean notifySms) {
		// The calling notification is queued only when a notification configuration is given and
		// the band is connected, and, when performAlert is true, only if system notifications are
		// enabled.
		if ((!performAlert || isSystemNotificationEnabled()) && ((notificationAlarm != null) && state.connected)) {
			pushOperation(createOperation(BtleCommand.NOTIFICATION_CALLING));
		}
	}

	@Override
	public final long getSteps() {
		return steps;
	}

	@Override
	public final boolean isStepMonitorEnabled() {
		// Defaults to true when the setting has never been stored.
		return AppSettings.getBoolean2("getfit." + config.getId() + ".pedometer_monitor", true);
	}

	@Override
	public final void setStepMonitorEnabled(boolean pedometerMonitor) {
		// Updates the cached flag checked on each step report as well as the stored setting.
		this.pedometerMonitor = pedometerMonitor;

		AppSettings.putBoolean("getfit." + config.getId() + ".pedometer_monitor", pedometerMonitor);
	}

	@Override
	public final void appendStatus(StringBuilder sb, String prefixPair, String htmlNewLine, boolean include, boolean service) {
		super.appendStatus(sb, prefixPair, htmlNewLine, include, service);
		HtmlBuilder.appendPair("Name", name, prefixPair, htmlNewLine, sb, include);
		HtmlBuilder.appendPair("Battery", String.valueOf(intValue), prefixPair, htmlNewLine, sb, include);
		HtmlBuilder.appendPair("Steps", String.valueOf(steps), prefixPair, htmlNewLine, sb, include);
		// A report time of 0, meaning nothing has been received yet, is shown as an empty value
		// instead of the epoch date.
		HtmlBuilder.appendPair("Steps Last report", (stepsLastReport > 0 ? TimeFormat.formatDateMedium(new Date(stepsLastReport)) : ""), prefixPair, htmlNewLine, sb, include);
		HtmlBuilder.appendPair("HR", String.valueOf(heartRate), prefixPair, htmlNewLine, sb, include);
		HtmlBuilder.appendPair("HR Last report", (heartRateTime > 0 ? TimeFormat.formatDateMedium(new Date(heartRateTime)) : ""), prefixPair, htmlNewLine, sb, include);

		if (service) {
			HtmlBuilder.appendPair("Services", servicesDump, prefixPair, htmlNewLine, sb, include);
		}
	}

	@Override
	public final void handleCharacteristicValue(BluetoothGattCharacteristic characteristic) {
		// Name reads replace name. Properties notifications are dispatched by length: 2 bytes are
		// typed events, 8 bytes a step counter, 4 bytes a track record, and 5 bytes a day header.
		// Other lengths are ignored, and only other characteristics reach the base class.
		if (characteristic.getUuid().equals(nameCharacteristic.getUuid())) {
			byte[] rawValue = characteristic.getValue();

			// The text is decoded with the platform default charset.
			name = new String(rawValue);
			return;
		}

		if (characteristic.getUuid().equals(propertiesCharacteristic.getUuid())) {
			byte[] rawValue = characteristic.getValue();

			if (rawValue != null) {

				// Values are read as 16-bit when the characteristic has the broadcast property,
				// otherwise as 8-bit; with 8-bit, byte 0 is the event type and byte 1 its value,
				// so a payload of 254 then 72 is a heart rate of 72.
				int fmt = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16
						: BluetoothGattCharacteristic.FORMAT_UINT8;

				switch (rawValue.length) {
					case 2: {
						Integer typeI = characteristic.getIntValue(fmt, 0);
						Integer eventI = null;
						Float eventF = null;

						if (typeI == null) {
							break;
						}

						if (typeI == 255) {
							// Camera button: open the camera app
							fmt = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16
									: BluetoothGattCharacteristic.FORMAT_UINT8;

							eventI = characteristic.getIntValue(fmt, 1);

							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
							// non-Activity context, and resolveActivity skips the start when no
							// app handles image capture.
							cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							if (cameraIntent.resolveActivity(context.getPackageManager()) != null) {
								context.startActivity(cameraIntent);
							}
						} else if (typeI == 254) {
							// Heart rate report
							fmt = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16
									: BluetoothGattCharacteristic.FORMAT_UINT8;
							eventI = characteristic.getIntValue(fmt, 1);

							// A zero reading is ignored, so heartRate and heartRateTime keep the
							// last real value.
							if (((eventI != null) && (eventI > 0))) {
								heartRateTime = System.currentTimeMillis();
								heartRate = eventI;
								listener.onStatus(heartRate, config.getId());
							}
						} else if (typeI == 253) {
							eventI = characteristic.getIntValue(fmt, 1);
						} else if (typeI == 252) {
							eventI = characteristic.getIntValue(fmt, 1);
						} else if (typeI == 251) {
							eventF = characteristic.getFloatValue(fmt, 1);
						}

						break;
					}
					case 8: {
						byte[] rawValueClone = characteristic.getValue();

						if (rawValueClone != null) {
							long timeMillis = System.currentTimeMillis();
							// Bytes 4 to 7 hold the cumulative step count, read big-endian.
							int sampleId = readUnsignedInt(rawValueClone, 0, 4);
							int stepCount = readUnsignedInt(rawValueClone, 4, 4);
							int sample2Id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4);

							// A report with a zero count is ignored entirely, leaving steps, the
							// report time and the windows untouched.
							if (stepCount > 0) {
								long delta;
								double stepRate = Double.MIN_VALUE;

								// On the first report after start, the windows are cleared and
								// listeners get a delta of 0, with the rate left at
								// Double.MIN_VALUE.
								if (steps < 0) {
									stepRateWindow.clear();
									timeRateWindow.clear();

									delta = 0;
								} else {
									// A count lower than the previous one gives a delta of 0,
									// never a negative one.
									delta = Math.max(0, stepCount - steps);

									long timeDelta = timeMillis - stepsLastReport;

									// A repeated count, or two reports in the same millisecond,
									// clears the windows and reports a rate of 0, so the rate
									// restarts from the next step change.
									if ((delta == 0) || (timeDelta == 0)) {
										stepRateWindow.clear();
										timeRateWindow.clear();
										stepRate = 0;
									} else {
										stepRateWindow.add(delta);
										timeRateWindow.add(timeDelta);
										long totalSteps = stepRateWindow.sum();
										long totalTime = timeRateWindow.sum();
										// This is steps per minute over the windows: sums of 30
										// steps and 15000 ms give 30 * 60000 / 15000 = 120.
										stepRate = (totalTime > 0) ? (int) ((totalSteps * 1000 * 60) / totalTime) : 0;
									}
								}

								// The baseline moves on every non-zero report, including the first
								// one.
								steps = stepCount;
								stepsLastReport = timeMillis;

								if (pedometerMonitor) {
									// Integer.MIN_VALUE and Double.MIN_VALUE fill the two summary
									// arguments this code has no value for.
									listener.onSummary(stepRate, delta, steps, Integer.MIN_VALUE, Double.MIN_VALUE, config.getId());
								}
							}
						}
						break;
					}
					case 4: {
						// Records outside a sync are dropped inside handleTrackData.
						handleTrackData(rawValue);
						break;
					}
					case 5: {
						Integer year = characteristic.getIntValue(fmt, 0);
						Integer month = characteristic.getIntValue(fmt, 1);
						Integer day = characteristic.getIntValue(fmt, 2);
						Integer totalRecords = characteristic.getIntValue(fmt, 3);
						Integer firstSequenceId = characteristic.getIntValue(fmt, 4);

						break;
					}
					default: {
						break;
					}
				}
			}
			return;
		}
		// Only characteristics other than the name and properties ones are handled by the base
		// class.
		super.handleCharacteristicValue(characteristic);

	}

	// Each record covers five minutes; points are created backwards from the current five minute slot
	private void handleTrackData(byte[] data) {
		// Track records that arrive while no sync is running are discarded.
		if (!isSyncing()) {
			return;
		}

		// Only the first record of a sync moves the state from 1 to 2. It sets the cursor to the
		// start of the current five-minute slot, so 10:37:42 becomes 10:35:00, and resets the
		// point list and the cut-off; later records keep moving the same cursor back.
		if (syncState.compareAndSet(1, 2)) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) / 5) * 5);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			trackPoints = new ArrayList<>();
			long lastTrackTimeMillis = AppSettings.getLong2("getfit." + config.getId() + ".track_point.last.millis", -1L);

			// A stored time of -1, 0 or one not in the past is replaced by the epoch, so every
			// point is kept.
			lastTrackTime = (lastTrackTimeMillis > 0) && (lastTrackTimeMillis < System.currentTimeMillis()) ? new Date(lastTrackTimeMillis) : new Date(0);

			trackTimeWarned = false;
		}

		// Refreshed for every record so that SyncTimerTask can detect when the band stops sending.
		lastDataTime = System.currentTimeMillis();

		// When the high four bits of byte 2 are 0x80, the record uses a second layout in which
		// bytes 2 and 3, without the top bit, form the second field; the length check in the
		// caller guarantees four bytes.
		boolean identical = (data[2] & 0xf0) == 0x80;

		if (identical) {
			int sampleCount = readUnsignedInt(data, 0, 2);
			int stepCount = ((data[2] & 0xff & 127) << 8) + (data[3] & 0xff);

			pendingRecords = stepCount / 5;

			// Each record yields five one-minute points, each a minute earlier than the one
			// before. The cursor moves even for skipped points, so later records stay aligned with
			// their minutes.
			for (int i = 0; i < 5; i++) {
				calendar.add(Calendar.MINUTE, -1);

				Date recordTime = calendar.getTime();
				TrackPoint trackPoint = new TrackPoint();

				if (recordTime.after(lastTrackTime)) {
					trackPoint.date = recordTime;
					trackPoint.timeDelta = 60000L;
					// This layout carries no steps: the activity level is 50 when the first field
					// is below 2 and 100 otherwise, and the point is not marked as moving.
					if (sampleCount < 2) {
						trackPoint.activityLevel = 50;
					} else {
						trackPoint.activityLevel = 100;
					}
					trackPoint.description = "GetFit(" + ((device != null) ? device.getAddress() : "") + "),";
					trackPoint.pedometerStepDelta = 0;

					trackPoint.moving = false;

					trackPoints.add(trackPoint);
				} else {
					if (!trackTimeWarned) {
						trackTimeWarned = true;
					}
				}
			}
		} else {

			int sampleCount = readUnsignedInt(data, 0, 2);
			int stepCount = readUnsignedInt(data, 2, 2);

			pendingRecords = stepCount / 5;

			// The first field is spread over the five points, and the remainder goes to the fifth
			// point, which is the earliest in time; for example, 23 gives 4, 4, 4, 4 and 4 + 3 =
			// 7.
			int stepCountEach = sampleCount / 5;

			int stepCountFirst = sampleCount % 5;

			for (int i = 0; i < 5; i++) {
				calendar.add(Calendar.MINUTE, -1);

				Date recordTime = calendar.getTime();

				if (recordTime.after(lastTrackTime)) {
					TrackPoint trackPoint = new TrackPoint();

					trackPoint.date = recordTime;
					trackPoint.timeDelta = 60000L;
					trackPoint.pedometerStepDelta = stepCountEach + ((i == 4) ? stepCountFirst : 0);
					// The activity level comes from the point's step count through
					// TrackService.heartRateThreshold, and any step at all marks the point as
					// moving.
					trackPoint.activityLevel = TrackService.heartRateThreshold(trackPoint.pedometerStepDelta);
					trackPoint.moving = trackPoint.pedometerStepDelta > 0;

					trackPoint.description = "GetFit(" + ((device != null) ? device.getAddress() : "") + "),";

					trackPoints.add(trackPoint);
				} else {
					if (!trackTimeWarned) {
						trackTimeWarned = true;
					}

				}
			}
		}
	}

	@Override
	public final List<BtleCommand> getOperations() {
		// Adds this band's commands to the list from the base class; each one is built by
		// createOperation.
		List<BtleCommand> ops = super.getOperations();

		ops.add(BtleCommand.NAME_REQUEST);

		ops.add(BtleCommand.MONITOR_PROPERTIES_START);
		ops.add(BtleCommand.MONITOR_PROPERTIES_STOP);
		ops.add(BtleCommand.HEART_RATE_METER_ON);
		ops.add(BtleCommand.HEART_RATE_METER_OFF);
		ops.add(BtleCommand.NOTIFICATION_CALLING);
		ops.add(BtleCommand.SEDENTARY_ALARM_SET);
		ops.add(BtleCommand.WATER_REMIND_ALARM);
		ops.add(BtleCommand.SET_USER_INFO);
		ops.add(BtleCommand.DATE_SET);
		ops.add(BtleCommand.SET_ALARM);
		ops.add(BtleCommand.SET_ALARMS);
		ops.add(BtleCommand.DATA_REQUEST);
		ops.add(BtleCommand.RESET);
		ops.add(BtleCommand.LOST_REPORT_ON);
		ops.add(BtleCommand.LOST_REPORT_OFF);
		ops.add(BtleCommand.D_ON);
		ops.add(BtleCommand.D_OFF);
		ops.add(BtleCommand.LISTEN_TO_BUTTON_ON);
		ops.add(BtleCommand.LISTEN_TO_BUTTON_OFF);

		return ops;
	}

	@Override
	public final SensorOperation createOperation(BtleCommand operationCode) {
		// Most commands become fixed text writes to the control characteristic, NAME_REQUEST
		// becomes a read, and the two property commands toggle notifications. Unknown codes go to
		// the base class, and DATA_REQUEST can return null.
		if (operationCode.equals(BtleCommand.NAME_REQUEST)) {
			return new BluetoothLeDevice.ReadCommand(nameCharacteristic);
		}

		if (operationCode.equals(BtleCommand.MONITOR_PROPERTIES_START)) {
			return new BluetoothLeDevice.NotifyCommand(propertiesCharacteristic, true, true);
		}

		if (operationCode.equals(BtleCommand.MONITOR_PROPERTIES_STOP)) {
			return new BluetoothLeDevice.NotifyCommand(propertiesCharacteristic, false, true);
		}

		if (operationCode.equals(BtleCommand.HEART_RATE_METER_ON)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$H1".getBytes());
		}

		if (operationCode.equals(BtleCommand.HEART_RATE_METER_OFF)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$H0".getBytes());
		}

		if (operationCode.equals(BtleCommand.LOST_REPORT_ON)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$LLS1".getBytes());
		}

		if (operationCode.equals(BtleCommand.LOST_REPORT_OFF)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$LLS0".getBytes());
		}

		if (operationCode.equals(BtleCommand.D_ON)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$D1".getBytes());
		}

		if (operationCode.equals(BtleCommand.D_OFF)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$D0".getBytes());
		}

		if (operationCode.equals(BtleCommand.LISTEN_TO_BUTTON_ON)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$X1".getBytes());
		}

		if (operationCode.equals(BtleCommand.LISTEN_TO_BUTTON_OFF)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$X0".getBytes());
		}

		if (operationCode.equals(BtleCommand.NOTIFICATION_CALLING)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$P".getBytes());
		}

		if (operationCode.equals(BtleCommand.SEDENTARY_ALARM_SET)) {
			Options goSit = new Options(5);

			return new SedentaryAlarmCommand(goSit);
		}

		if (operationCode.equals(BtleCommand.WATER_REMIND_ALARM)) {
			Options goDrinkWater = new Options((byte) 0);

			return new HydrationAlarmCommand(goDrinkWater);
		}

		if (operationCode.equals(BtleCommand.SET_USER_INFO)) {
			PersonalProfile currentPersonalProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
			PersonalProfileMeasurement currentPersonalProfileMeasurement = DataAccess.getInstance().getLatestMeasurement(currentPersonalProfile);

			// The stored profile and latest weight are used when present, with 175 cm height, 80
			// cm stride and 72 kg as fallbacks.
			int heightCm = 175;
			int strideLengthCm = 80;

			if (currentPersonalProfile != null) {
				heightCm = (int) (DistanceUnit.toUnit(currentPersonalProfile.height, DistanceUnit.cm));
				strideLengthCm = (int) DistanceUnit.toUnit(currentPersonalProfile.strideLength, DistanceUnit.cm);
			}

			int weightKg = 72;

			if (currentPersonalProfileMeasurement != null) {
				weightKg = (int) WeightFormat.convert(currentPersonalProfileMeasurement.weight, WeightFormat.Kg);
			}

			// Each upper limit is below 256, so the (byte) casts below keep each value intact as
			// one unsigned byte; for example, a height of 180 cm is sent as the byte 180.
			weightKg = Math.min(Math.max(weightKg, 25), 250);
			heightCm = Math.min(Math.max(heightCm, 100), 250);
			strideLengthCm = Math.min(Math.max(strideLengthCm, 30), 200);

			byte[] b = new byte[] { 0x24, 0x42, (byte) heightCm, (byte) weightKg, (byte) strideLengthCm };

			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, b);
		}

		if (operationCode.equals(BtleCommand.DATE_SET)) {
			Calendar now = Calendar.getInstance();
			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH) + 1; // 0 to 11
			int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
			int hour24h = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			int seconds = now.get(Calendar.SECOND);
			// The local time is sent as two-digit fields after $T, with the year reduced to its
			// last two digits; for example, 9:05:07 ends in 090507.
			String command = String.format("$T%02d%02d%02d%02d%02d%02d", year % 100, month, dayOfMonth, hour24h, minute, seconds);
			byte[] b = command.getBytes();

			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, b);
		}

		if (operationCode.equals(BtleCommand.SET_ALARM)) {
			Calendar calendar = Calendar.getInstance();

			// Test alarm set five minutes ahead in slot 1; the calendar wraps past midnight, so
			// 23:58 becomes 0:03. Slots 2 and 3 get default Alarm objects, and the result is
			// toasted.
			calendar.add(Calendar.MINUTE, 5);

			Alarm alarm = new Alarm(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

			return new AlarmsCommand(alarm, new Alarm(), new Alarm(), true);
		}

		if (operationCode.equals(BtleCommand.SET_ALARMS)) {
			return new AlarmsCommand(new Alarm(getAlarmSetting(0)), new Alarm(getAlarmSetting(1)), new Alarm(getAlarmSetting(2)), false);
		}

		if (operationCode.equals(BtleCommand.DATA_REQUEST)) {
			// Only the change from 0 to 1 starts a sync; a request while one is running posts a
			// busy toast and returns null.
			if (syncState.compareAndSet(0, 1)) {

				if (AppSettings.getBoolean2("sensor_synchronization_toast_enabled", true)) {
					Toaster.postToast(context.getString(R.string.sensor_sync_start, config.getId()));
				}

				// The first check runs 16 s after the request and then every 4 s. lastDataTime
				// still holds the previous sync's time until a record arrives, so an earlier check
				// would end the sync at once.
				Timer timer = new Timer();

				// Polls until the device stops sending track data, then stores it
				timer.schedule(new SyncTimerTask(this, timer), 4000 * 4, 4000);

				// SyncStartCommand puts syncState back to 0 if the band answers the request with a
				// non-zero status.
				return new SyncStartCommand(this, controlCharacteristic, String.format("S").getBytes());
			} else {
				Toaster.postToast(context.getString(R.string.sensor_sync_processing, config.getId()));
			}
			return null;
		}

		if (operationCode.equals(BtleCommand.RESET)) {
			return new BluetoothLeDevice.WriteCommand(controlCharacteristic, "$E".getBytes());
		}

		return super.createOperation(operationCode);
	}

	@Override
	public final int getHeartRate() {
		return heartRate;
	}

	@Override
	public final boolean isContinuousMonitorEnabled() {
		// Defaults to true when the setting has never been stored.
		return AppSettings.getBoolean2("getfit." + config.getId() + ".hr_monitor_continuous", true);
	}

	@Override
	public final void setContinuousMonitorEnabled(boolean heartRateMonitorContinuous) {
		this.heartRateMonitorContinuous = heartRateMonitorContinuous;

		AppSettings.putBoolean("getfit." + config.getId() + ".hr_monitor_continuous", heartRateMonitorContinuous);
	}

	@Override
	public final void activate() {
		super.activate();

		// Loads the cached monitor flags so that step reports and onPoll follow the stored
		// settings from activation on.
		pedometerMonitor = isStepMonitorEnabled();
		heartRateMonitorContinuous = isContinuousMonitorEnabled();
	}

	@Override
	public final void deactivate() {
		super.deactivate();
	}

	@Override
	public final String getSyncSummary() {
		StringBuilder sb = new StringBuilder();

		// In the idle and requested states, this shows the time of the newest stored point (or
		// dashes when there is none) followed by READY or START. While receiving, it shows how
		// many points have been collected so far and PROCESSING.
		switch (syncState.get()) {
			case 0:
				long lastTimeMillis = AppSettings.getLong2("getfit." + config.getId() + ".track_point.last.millis", -1L);

				if (lastTimeMillis > 0) {
					HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " + TimeFormat.formatDateTimeMillis(lastTimeMillis), sb);
				} else {
					HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " + context.getResources().getString(R.string.general_dashes), sb);
				}
				HtmlBuilder.appendBreak(sb, true);

				sb.append(context.getResources().getString(R.string.general_ready).toUpperCase());
				break;
			case 1:
				lastTimeMillis = AppSettings.getLong2("getfit." + config.getId() + ".track_point.last.millis", -1L);

				if (lastTimeMillis > 0) {
					HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " + TimeFormat.formatDateTimeMillis(lastTimeMillis), sb);
				} else {
					HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " + context.getResources().getString(R.string.general_dashes), sb);
				}
				HtmlBuilder.appendBreak(sb, true);

				sb.append(context.getResources().getString(R.string.general_start).toUpperCase());
				break;
			case 2:
				HtmlBuilder.appendHeading(TextFormat.formatWithUnit((trackPoints != null) ? trackPoints.size() : 0.0, 0, 0, ""), sb);

				HtmlBuilder.appendBreak(sb, true);

				sb.append(context.getResources().getString(R.string.general_processing).toUpperCase());
				break;
		}

		return sb.toString();
	}

	@Override
	public final boolean isSyncing() {
		// Any non-zero state counts, including one that was requested but has received no record
		// yet.
		return syncState.get() != 0;
	}

	@Override
	public final long getLastActivityUpdate() {
		// Written by SyncTrackTask when a sync finishes; 0 before the first one.
		return AppSettings.getLong2("getfit." + config.getId() + ".activity_track_last_update", 0L);
	}

	@Override
	public final synchronized void startSync() {
		// The state is checked here and again on the new thread before DATA_REQUEST is queued, but
		// the guard that prevents two syncs is the compareAndSet in createOperation.
		if (!isSyncing()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!isSyncing()) {
						if (AppSettings.getBoolean2("sensor_synchronization_toast_enabled", true)) {
							Toaster.postToast(context.getString(R.string.sensor_sync_requested, config.getId()));
						}
						pushOperation(createOperation(BtleCommand.DATA_REQUEST));
					}
				}
			}).start();
		}
	}

	@Override
	public final void resetSync() {
		// Clearing the stored time makes the next sync keep every record the band sends, not only
		// those newer than the last stored point.
		AppSettings.putLong("getfit." + config.getId() + ".track_point.last.millis", -1L);
	}

	@Override
	public final void onPoll() {
		super.onPoll();

		// Meter switching runs only while connected, used for tracking and not syncing.
		if (isConnected() && config.useForTracking && !isSyncing()) {
			long lastRateTime = System.currentTimeMillis() - heartRateTime;

			if (heartRateMonitorContinuous || listener.hasStatusListeners()) {
				long lastSwitch = System.currentTimeMillis() - heartRateMeterLastSwitch;

				// With status listeners, the meter is switched on when no reading has come for 30
				// s and the last switch was over 30 s ago. Without listeners but with continuous
				// monitoring, the limits are 60 s, and the meter is switched off when a reading
				// came within 15 s and the last switch was within 45 s; for example, a reading 10
				// s ago after a switch 20 s ago gives OFF.
				if (listener.hasStatusListeners()) {
					if ((lastRateTime > (30 * 1000)) && (lastSwitch > (30 * 1000))) {
						heartRateMeterLastSwitch = System.currentTimeMillis();
						pushOperation(createOperation(BtleCommand.HEART_RATE_METER_ON));
					}
				} else {
					if (lastRateTime > (60 * 1000)) {
						if (lastSwitch > (60 * 1000)) {
							heartRateMeterLastSwitch = System.currentTimeMillis();
							pushOperation(createOperation(BtleCommand.HEART_RATE_METER_ON));
						}
					} else if (lastRateTime < (15 * 1000) && lastSwitch < (45 * 1000)) {
						pushOperation(createOperation(BtleCommand.HEART_RATE_METER_OFF));
					}
				}
			}
		}
	}

	@Override
	public final void stop() {
		// Sync state is cleared and polling stopped before the base class stops the device.
		syncState.set(0);
		setPollingEnabled(false);
		super.stop();
	}

	@Override
	public final boolean isSyncEnabled() {
		// Defaults to whether the sensor is used for tracking.
		return AppSettings.getBoolean2("getfit." + config.getId() + ".synchronize_enabled", config.useForTracking);
	}

	@Override
	public final void setSyncEnabled(boolean synchronizeEnabled) {
		AppSettings.putBoolean("getfit." + config.getId() + ".synchronize_enabled", synchronizeEnabled);
	}

	@Override
	public final boolean dumpServices(List<BluetoothGattService> gattServices) {
		super.dumpServices(gattServices);

		// Caches the main service with its control and properties characteristics, and the name
		// characteristic from generic access; the result is true only when the main service was
		// found.
		for (BluetoothGattService gattService : gattServices) {
			if (MAIN_SERVICE_UUID.equals(gattService.getUuid())) {
				mainService = gattService;
				controlCharacteristic = gattService.getCharacteristic(CONTROL_CHARACTERISTIC_UUID);
				propertiesCharacteristic = gattService.getCharacteristic(PROPERTIES_CHARACTERISTIC_UUID);
			} else if (GENERIC_ACCESS_SERVICE.equals(gattService.getUuid())) {
				nameCharacteristic = gattService.getCharacteristic(DEVICE_NAME);
			}
		}

		return (mainService != null);
	}

	public static String shouldRetry() {
		// Returns the settings key prefix for this band; SyncTrackTask builds the last-point key
		// with it.
		return "getfit.";
	}

	/**
	 * The methods from here to the nested classes report fixed capabilities of this band.
	 */
	@Override
	public final boolean isStepsEditable() {
		return false;
	}

	@Override
	public final int getStepGoal() {
		return -1;
	}

	@Override
	public final void setSteps(int signal) {
	}

	@Override
	public final void setStepGoal(int pollIntervalInSeconds) {
	}

	@Override
	public final boolean supportsNotifications() {
		return true;
	}

	@Override
	public final boolean isStepGoalEditable() {
		return false;
	}

	@Override
	public final boolean hasSleepMonitor() {
		return false;
	}

	@Override
	public final boolean isSedentaryAlarmSupported() {
		return true;
	}

	@Override
	public final boolean isSedentaryPauseSupported() {
		return false;
	}

	@Override
	public final boolean hasStepMonitor() {
		return true;
	}

	/**
	 * The band keeps three alarm slots (AlarmsCommand).
	 */
	@Override
	public final int getAlarmCount() {
		return 3;
	}

	@Override
	public final boolean isDisconnectionAlarmSupported() {
		return true;
	}

	@Override
	public final boolean isHydrationAlarmSupported() {
		return true;
	}

	@Override
	public final int getPriority() {
		return 3;
	}

	@Override
	public final boolean supportsSpeed() {
		return true;
	}

	@Override
	public final boolean isAlarmOptionsSupported() {
		return false;
	}

	@Override
	public final void setSleepMonitorEnabled(boolean signal) {

	}

	@Override
	public final boolean isSleepMonitorEnabled() {
		return false;
	}

	/**
	 * Writes all three alarm slots in one control write; showToast decides whether the outcome is
	 * reported to the user.
	 */
	public final class AlarmsCommand extends SensorOperation {

		private Alarm alarm1;
		private Alarm alarm2;
		private Alarm alarm3;
		private boolean showToast;

		public AlarmsCommand(Alarm alarm1, Alarm alarm2, Alarm alarm3, boolean showToast) {
			this.showToast = showToast;

			this.alarm1 = alarm1;
			this.alarm2 = alarm2;
			this.alarm3 = alarm3;
		}

		@Override
		public final void execute() {
			// "$A" followed by one five character entry per alarm
			byte[] b = ("$A" + formatAlarm(alarm1.enabled, alarm1.hour, alarm1.minute) + formatAlarm(alarm2.enabled, alarm2.hour, alarm2.minute) + formatAlarm(
					alarm3.enabled, alarm3.hour, alarm3.minute)).getBytes();

			controlCharacteristic.setValue(b);

			// A write that cannot be started counts as failed, and the next queued command runs at
			// once.
			if (!writeCharacteristic(controlCharacteristic)) {
				failedOps++;
				processNextCommand();
			}
		}

		@Override
		public final void onData(int status, byte[] value) {
			// Base handling runs first; status 0 is reported as success and any other status as
			// failure.
			super.onData(status, value);

			if (!showToast) {
				return;
			}

			if (status != 0) {
				Toaster.postToast(context.getString(R.string.sensor_alarm_fail, "1/2/3", config.getId()));
			} else {
				Toaster.postToast(context.getString(R.string.sensor_alarm_set, "1/2/3", "", config.getId()));
			}
		}

		/**
		 * An enabled alarm is 1 followed by a two-digit hour and minute, so 7:05 gives 10705; a
		 * disabled slot is 00000.
		 */
		private static String formatAlarm(boolean enabled, int hour, int minute) {
			if (enabled) {
				return String.format("1%02d%02d", hour, minute);
			} else {
				return "00000";
			}
		}
	}

	public final class SedentaryAlarmCommand extends SensorOperation {

		private final Options options;

		public SedentaryAlarmCommand(Options options) {
			this.options = options;
		}

		@Override
		public final void execute() {
			// Sends the interval in minutes as at least two digits after $J, or 00 when disabled;
			// a 90-minute interval gives $J90.
			byte[] b = String.format("$J%02d", options.lapEnabled ? options.size : 0).getBytes();

			controlCharacteristic.setValue(b);

			if (!writeCharacteristic(controlCharacteristic)) {
				failedOps++;
				processNextCommand();
			}
		}
	}

	public final class HydrationAlarmCommand extends SensorOperation {

		private final Options options;

		public HydrationAlarmCommand(Options options) {
			this.options = options;
		}

		@Override
		public final void execute() {
			// After a fixed two-byte prefix come the enabled flag, x1, x2 and the interval size,
			// one byte each, then two fixed bytes.
			byte[] b = new byte[] { 0x24, 0x57, (byte) (options.lapEnabled ? 0x01 : 0), (byte) options.x1, (byte) options.x2, (byte) options.size, 0x03, (byte) 0xe8 };

			controlCharacteristic.setValue(b);

			if (!writeCharacteristic(controlCharacteristic)) {
				failedOps++;
				processNextCommand();
			}
		}
	}
}
