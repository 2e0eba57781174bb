/*
 * Drives a Bluetooth LE fitness band over three characteristics. Commands go as short ASCII or
 * byte frames to commandCharacteristic, the device name is read from nameCharacteristic, and
 * notifications on monitorCharacteristic carry heart rate, step totals and activity history.
 * Connecting queues monitoring, clock, alarm and user-profile commands, while alarm and monitor
 * settings live in AppSettings under keys built from the shouldRetry() prefix and the config id.
 * Activity sync is a state machine in syncState: createOperation moves it from idle to requested
 * and starts a SyncScheduleTask, the first history packet moves it to receiving and resets the
 * buffer, and TrackPointSyncTask saves the buffered points and returns it to idle. onPoll switches
 * the heart-rate meter on and off depending on how recent the last reading is.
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
import com.torrolix.and.gliderun.domain.service.sensor.ManagedSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCallback;
import com.torrolix.and.gliderun.domain.service.sensor.SensorConfig;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCount;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDataSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;
import com.torrolix.and.gliderun.domain.service.settings.Alarm;
import com.torrolix.and.gliderun.domain.service.settings.Options;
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
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(18)
abstract public class GetFitSensor extends BluetoothLeDevice implements SensorConfig, SensorCount, SensorStatus, SensorCallback, SensorDataSource, ManagedSensor {

	/**
	 * Tag that TrackPointSyncTask uses when logging exceptions.
	 */
	static final String logTag = "b";

	public MovingMedian stepsDeltas = new MovingMedian(5);
	public BluetoothGattCharacteristic commandCharacteristic;
	public BluetoothGattCharacteristic monitorCharacteristic;
	public BluetoothGattCharacteristic nameCharacteristic;
	public BluetoothGattService service;
	/**
	 * Buffer of one-minute points built by handleTrackData during a sync, newest first;
	 * TrackPointSyncTask reads it and sets it to null when done.
	 */
	ArrayList<TrackPoint> trackPoints;
	/**
	 * Time of the last history packet; SyncScheduleTask compares it with the clock to decide that
	 * the transfer has ended.
	 */
	long lastPacketMillis;
	public AtomicInteger syncState = new AtomicInteger(0); //0 idle, 1 requested, 2 receiving packets

	private int batchCount;
	private boolean pedometerMonitor;
	private boolean heartRateContinuous;
	/**
	 * Name read from nameCharacteristic, shown by appendStatus.
	 */
	private String deviceName2;
	private int heartRate;
	/**
	 * When onPoll last queued HEART_RATE_METER_ON; spaces out repeated on and off commands.
	 */
	private long lastHeartRateMeterOn;
	/**
	 * Time of the last positive heart-rate notification, 0 until one arrives.
	 */
	private long heartRateMillis;
	/**
	 * Last total step count from the band; -1 until the first report, which then only sets the
	 * baseline.
	 */
	private long steps = -1;
	private long lastStepsReport;
	/**
	 * Running sums of step and time deltas between reports, cleared on the first report and
	 * whenever the count stops changing; their ratio gives steps per minute.
	 */
	private LongWindow stepsWindow = new LongWindow();
	private LongWindow millisWindow = new LongWindow();
	private boolean syncDateLogged;
	/**
	 * History minutes at or before this time are skipped; loaded from the saved last-point setting
	 * when a transfer starts, or the epoch if none is usable.
	 */
	private Date lastSyncDate;
	private int retryCount2;
	/**
	 * Timestamp cursor for history points: set to the start of the current five-minute slot when a
	 * transfer starts, then moved back one minute per generated point.
	 */
	private Calendar calendar = Calendar.getInstance();
	private BluetoothGattCallback gattCallback = new GattCallbacks();

	public GetFitSensor(TrackSensor trackSensor, BluetoothAdapter adapter, SensorHost host, Context context) {
		super(trackSensor, adapter, host, context);
	}

	/**
	 * Reads pBytes bytes from pOffset as a big-endian number, most significant byte first, and
	 * returns 0 when the array is null or too short. Example: bytes 0x01, 0x02 give 0x0102 = 258.
	 */
	private static int readBigEndian(byte[] pRaw, int pOffset, int pBytes) {
		if ((pRaw == null) || (pOffset + pBytes > pRaw.length)) return 0;
		int lum = 0;
		int shift = pBytes - 1;
		for (int i = 0; i < pBytes; i++) {
			lum += ((int) pRaw[i + pOffset] & 0xFF) << (shift * 8);
			shift--;
		}
		return lum;
	}

	@Override
	final public BluetoothGattCallback getGattCallback() {
		return gattCallback;
	}

	@Override
	final public void disconnect() {
		abortAll();
	}

	@Override
	final public void onConnected() {
		super.onConnected();

		// Setup commands are queued in this order: notifications on the monitor characteristic,
		// the clock, the three stored alarms, the user profile.
		pushOperation(createOperation(BtleCommand.MONITOR_PROPERTIES_START));
		pushOperation(createOperation(BtleCommand.DATE_SET));
		pushOperation(createOperation(BtleCommand.SET_ALARMS));
		pushOperation(createOperation(BtleCommand.SET_USER_INFO));

		long millisSinceLastActivity = System.currentTimeMillis() - getLastActivityUpdate();
		// When sync is enabled and the last completed sync is over an hour old (3600000 ms),
		// startSync runs once on a Timer thread 10 s later, behind the setup commands already
		// queued; the task cancels its own timer.
		if (isSyncEnabled()) {
			if (millisSinceLastActivity > 3600000L) {
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						startSync();
						timer.cancel();
						timer.purge();
					}
				}, 10000L);
			}
		}
	}

	@Override
	final public void configure(int number, boolean enabled, int hour, int min, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun, boolean snooze, boolean vibration) {
		// Stores the alarm as a comma-separated string ordered enabled, Monday to Sunday, snooze,
		// hour, minute, vibration, and writes it only when it differs from the stored value;
		// nothing is sent to the band here.
		String newalarm = enabled + "," + mon + "," + tue + "," + wed + "," + thu + "," + fri + "," + sat + "," + sun + "," + snooze + "," + hour + "," + min + "," + vibration;
		boolean b = !newalarm.equals(getAlarmSetting(number));
		if (b) {
			AppSettings.putString("alarm." + number + "." + config.getId(), newalarm);
		}
	}

	@Override
	final public void checkTimeout() {
		super.checkTimeout();

		long millisSinceLastActivity = System.currentTimeMillis() - getLastActivityUpdate();
		// Starts a sync only when connected, sync is enabled, none is running and retryCount2 is
		// below 5, and then only if retryCount2 is positive or the last completed sync is over an
		// hour old.
		if (state.connected && isSyncEnabled() && !isSyncing() && retryCount2 < 5 && (retryCount2 > 0 || millisSinceLastActivity > 3600000L)) {
			startSync();
		}
	}

	@Override
	final public void applyAlarms(boolean b) {
		// Queues the three stored alarm slots, with b deciding whether a toast reports the result,
		// then the lost-report switch, then the hydration and sedentary settings, each as its own
		// write.
		pushOperation(new AlarmsCommand(new Alarm(getAlarmSetting(0)), new Alarm(getAlarmSetting(1)), new Alarm(getAlarmSetting(2)), b));

		if (isDisconnectionAlarmEnabled()) {
			pushOperation(createOperation(BtleCommand.LOST_REPORT_ON));
		} else {
			pushOperation(createOperation(BtleCommand.LOST_REPORT_OFF));
		}

		pushOperation(new WaterRemindCommand(getHydrationAlarm()));
		Options sedentaryAlarm = getSedentaryAlarm();
		pushOperation(new SedentaryAlarmCommand(getSedentaryAlarm()));
	}

	@Override
	final public String getAlarmSummary() {

		// Builds HTML with the three alarm descriptions separated by double breaks, then appends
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
		Options alarmSetting = getSedentaryAlarm();
		if (alarmSetting.lapEnabled) {
			HtmlBuilder.appendBreak(sb, true);
			HtmlBuilder.appendBreak(sb, true);
			sb.append("<b>SEDENTARY</b> (" + alarmSetting.size + " min)");
		}
		if (isDisconnectionAlarmEnabled()) {
			HtmlBuilder.appendBreak(sb, true);
			HtmlBuilder.appendBreak(sb, true);
			sb.append("<b>LOST REMINDER</b>");
		}
		return sb.toString();
	}


	@Override
	final public boolean isDisconnectionAlarmEnabled() {
		Options options = new Options(AppSettings.getString2("alarm.disconnect." + config.getId(), null));
		return options.lapEnabled;
	}

	@Override
	final public Options getSedentaryAlarm() {
		String sedentarySettings = AppSettings.getString2("alarm.sedentary." + config.getId(), null);
		// With no stored value the sedentary alarm defaults to size 90, other Options fields
		// keeping their constructor values.
		if (sedentarySettings != null) {
			return new Options(sedentarySettings);
		} else {
			Options options = new Options();
			options.size = 90;
			return options;
		}
	}

	@Override
	final public void setSedentaryAlarm(Options sedentaryAlarm) {
		AppSettings.putString("alarm.sedentary." + config.getId(), sedentaryAlarm.serialize());
	}

	@Override
	final public Options getHydrationAlarm() {
		String hydrationSettings = AppSettings.getString2("alarm.hydration." + config.getId(), null);
		// With no stored value the hydration alarm defaults to size 90 with x1 9, y1 0, x2 22 and
		// y2 0; WaterRemindCommand sends x1, x2 and size.
		if (hydrationSettings != null) {
			return new Options(hydrationSettings);
		} else {
			Options options = new Options();
			options.size = 90;
			options.x1 = 9;
			options.y1 = 0;
			options.x2 = 22;
			options.y2 = 0;
			return options;
		}
	}

	@Override
	final public void setHydrationAlarm(Options alarmSetting) {
		AppSettings.putString("alarm.hydration." + config.getId(), alarmSetting.serialize());
	}

	@Override
	final public void setDisconnectionAlarmEnabled(boolean enabled) {
		Options options = new Options(enabled);
		AppSettings.putString("alarm.disconnect." + config.getId(), options.serialize());
	}

	@Override
	final public int getBatteryLevel() {
		// Battery level is the inherited intValue field, also shown by appendStatus.
		return intValue;
	}

	@Override
	final public void notifyCall(boolean b1, NotificationApplicationConfiguration appConfig, boolean incoming) {
		// Queues the call notification only when appConfig is non-null and the sensor is
		// connected, and then only if b1 is false or system notifications are enabled.
		boolean dndUserEnabled = !isSystemNotificationEnabled();

		if (!b1 || !dndUserEnabled) {
			if (appConfig == null ) return;
			if (state.connected) pushOperation(createOperation(BtleCommand.NOTIFICATION_CALLING));
		}
	}

	@Override
	final public long getSteps() {
		return steps;
	}

	@Override
	final public boolean isStepMonitorEnabled() {
		// Defaults to enabled; activate copies the value into pedometerMonitor, which gates step
		// reports to the listener.
		return AppSettings.getBoolean2(shouldRetry() + config.getId() + ".pedometer_monitor", true);
	}

	@Override
	final public void setStepMonitorEnabled(boolean b) {
		this.pedometerMonitor = b;
		AppSettings.putBoolean(shouldRetry() + config.getId() + ".pedometer_monitor", b);
	}

	@Override
	final public void appendStatus(StringBuilder b, String eol, String separator, boolean html, boolean verbose) {
		super.appendStatus(b, eol, separator, html, verbose);
		HtmlBuilder.appendPair("Name", deviceName2, eol, separator, b, html);
		HtmlBuilder.appendPair("Battery", String.valueOf(intValue), eol, separator, b, html);
		HtmlBuilder.appendPair("Steps", String.valueOf(steps), eol, separator, b, html);
		HtmlBuilder.appendPair("Steps Last report", lastStepsReport > 0 ? TimeFormat.formatDateMedium(new Date(lastStepsReport)) : "", eol, separator, b, html);
		HtmlBuilder.appendPair("HR", String.valueOf(heartRate), eol, separator, b, html);
		HtmlBuilder.appendPair("HR Last report", heartRateMillis > 0 ? TimeFormat.formatDateMedium(new Date(heartRateMillis)) : "", eol, separator, b, html);
		if (verbose) {
			HtmlBuilder.appendPair("Services", servicesDump, eol, separator, b, html);
		}
	}

	@Override
	final public void handleCharacteristicValue(BluetoothGattCharacteristic chartr) {
		// Routes by UUID to the name characteristic, the monitor characteristic or the superclass;
		// nameCharacteristic and monitorCharacteristic must both be set before any value arrives,
		// since their UUIDs are read here.
		if (chartr.getUuid().equals(nameCharacteristic.getUuid())) {
			byte[] value = chartr.getValue();
			// Decoded with the platform default charset.
			deviceName2 = new String(value);
		} else if (chartr.getUuid().equals(monitorCharacteristic.getUuid())) {
			byte[] value = chartr.getValue();
			if (value == null) return;

			// Fields are read as UINT16 when the characteristic has the broadcast property bit,
			// otherwise as UINT8.
			int formatType = (chartr.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
			// On the monitor characteristic the payload length selects the kind: 2 bytes is an
			// event id plus a value, 8 bytes a step total, 4 bytes an activity history packet.
			if (value.length == 2) {

				Integer id = chartr.getIntValue(formatType, 0);
				if (id == null) {
					// not enough data
					return;
				} else if (id == 255) {
					Integer value1 = chartr.getIntValue((chartr.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					// Id 255 opens the system camera in a new task, only if some activity can
					// handle the capture intent.
					Intent playIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (playIntent.resolveActivity(context.getPackageManager()) != null) {
						context.startActivity(playIntent);
					}
				} else if (id == 254) {
					Integer value1 = chartr.getIntValue((chartr.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					// Id 254 carries a heart rate in the second field; only positive readings
					// update heartRate and heartRateMillis and reach the status listeners.
					if ((value1 != null) && (value1 > 0)) {
						heartRateMillis = System.currentTimeMillis();
						heartRate = value1;
						listener.onStatus(heartRate, config.getId());
					}
				} else if (id == 253) {
					Integer value1 = chartr.getIntValue(formatType, 1);
				} else if (id == 252) {
					Integer value1 = chartr.getIntValue(formatType, 1);
				} else if (id == 251) {
					Float value1 = chartr.getFloatValue(formatType, 1);
				}
			} else if (value.length == 8) {
				byte[] simpleBuffer = chartr.getValue();
				if (simpleBuffer != null) {
					long timeStamp = System.currentTimeMillis();
					int result = readBigEndian(simpleBuffer, 0, 4);
					int value1 = readBigEndian(simpleBuffer, 4, 4); //Total steps
					int value2 = chartr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4);

					// Totals of zero or below are ignored. The first accepted total only sets the
					// baseline; later ones give a delta, clamped to 0 if the total went down.
					if (value1 > 0) {
						long stepsDelta = 0;
						double spm = Double.MIN_VALUE;
						if (steps < 0) {
							stepsWindow.clear();
							millisWindow.clear();
						} else {
							stepsDelta = Math.max(0, value1 - steps);
							long millisDelta = timeStamp - lastStepsReport;
							// A zero step or time delta is treated as stopped: the windows are
							// cleared and 0 is reported as the rate.
							if ((stepsDelta == 0) || (millisDelta == 0)) {
								stepsWindow.clear();
								millisWindow.clear();
								spm = 0; //Set to 0 as stopped
							} else {
								stepsWindow.add(stepsDelta);
								millisWindow.add(millisDelta);
								long s = stepsWindow.sum();
								long m = millisWindow.sum();
								// Rate is summed steps times 60000 over summed milliseconds,
								// truncated to a whole number. Example: from empty windows, going
								// from 1000 to 1030 steps in 20000 ms gives 30 × 60000 / 20000 =
								// 90 steps per minute.
								spm = m > 0 ? (int) (((s * 60000L) / m)) : 0;
							}
						}
						steps = value1;
						lastStepsReport = timeStamp;
						// The listener gets the report only when the step monitor was enabled at
						// activate or through setStepMonitorEnabled.
						if (pedometerMonitor) {
							listener.onSummary(spm, stepsDelta, steps, Integer.MIN_VALUE, Double.MIN_VALUE, config.getId());
						}
					}
				}
			} else if (value.length == 4) {
				handleTrackData(value);
			} else if (value.length == 5) {
				Integer id1 = chartr.getIntValue(formatType, 0);
				Integer id2 = chartr.getIntValue(formatType, 1);
				Integer id3 = chartr.getIntValue(formatType, 2);
				Integer id4 = chartr.getIntValue(formatType, 3);
				Integer id5 = chartr.getIntValue(formatType, 4);
			}
		} else {
			super.handleCharacteristicValue(chartr);
		}
	}

	private void handleTrackData(byte[] chartrValue) {
		// Packets that arrive outside a sync are dropped.
		if (!isSyncing()) {
			return;
		}
		// Only the first packet of a transfer wins the move from requested (1) to receiving (2),
		// so the buffer, the time cursor and lastSyncDate are reset once per transfer. Example: at
		// 10:37:42 the cursor becomes 10:35:00.
		if (syncState.compareAndSet(1, 2)) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 5 * 5);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			trackPoints = new ArrayList<>();
			long millis = AppSettings.getLong2(shouldRetry() + config.getId() + ".track_point.last.millis", -1);
			// A saved time that is not positive or lies in the future is ignored and the epoch is
			// used, so every minute is kept.
			if (millis > 0 && millis < System.currentTimeMillis()) {
				lastSyncDate = new Date(millis);
			} else {
				lastSyncDate = new Date(0);
			}
			syncDateLogged = false;
		}
		lastPacketMillis = System.currentTimeMillis();

		// each packet covers the five minutes before the current reference time
		boolean isUnknownPacket = (chartrValue[2] & 0xF0) == 0x80;
		if (isUnknownPacket) {
			int count = readBigEndian(chartrValue, 0, 2);

			// The length comes from bytes 2 and 3 with the top bit of byte 2 masked off.
			int len = ((chartrValue[2]&0xFF & 0x7F) << 8) + (chartrValue[3]&0xFF);
			batchCount = len / 5;
			for (int i = 0; i < 5; i++) {
				// Each pass moves the cursor back one minute before reading it, so from 10:35:00
				// the first packet gives 10:34 down to 10:30 and the next packet continues at
				// 10:29.
				calendar.add(Calendar.MINUTE, -1);
				Date date = calendar.getTime();

				TrackPoint trackPoint = new TrackPoint();
				// Minutes at or before lastSyncDate are skipped; syncDateLogged only records that
				// this happened.
				if (date.after(lastSyncDate)) {
					trackPoint.date = date;
					trackPoint.timeDelta = 60000L;
					if (count < 2) {
						trackPoint.activityLevel = 50;
					} else {
						trackPoint.activityLevel = 100;
					}
					trackPoint.description = "GetFit(" + ((device != null) ? device.getAddress() : "") + "),";
					trackPoint.pedometerStepDelta = 0;
					trackPoint.moving = false;
					trackPoints.add(trackPoint);
				} else {
					if (!syncDateLogged) {
						syncDateLogged = true;
					}
				}
			}
		} else {
			// Bytes 0-1 hold the step count for the five minutes and bytes 2-3 the length.
			int count = readBigEndian(chartrValue, 0, 2);
			int len = readBigEndian(chartrValue, 2, 2);
			batchCount = len / 5;
			// Steps are split evenly over the five minutes, with the remainder on the last and
			// oldest one. Example: 23 steps gives 4, 4, 4, 4 and 7.
			int avg = count / 5;
			int rem = count % 5;
			for (int i = 0; i < 5; i++) {
				calendar.add(Calendar.MINUTE, -1);
				Date date = calendar.getTime();
				if (date.after(lastSyncDate)) {
					TrackPoint trackPoint = new TrackPoint();
					trackPoint.date = date;
					trackPoint.timeDelta = 60000L;
					trackPoint.pedometerStepDelta = avg + ((i == 4) ? rem : 0);
					// Activity level comes from TrackService.heartRateThreshold applied to the
					// minute's steps, and a minute counts as moving when it has any steps.
					trackPoint.activityLevel = TrackService.heartRateThreshold(trackPoint.pedometerStepDelta);
					trackPoint.moving = trackPoint.pedometerStepDelta > 0;
					trackPoint.description = "GetFit(" + ((device != null) ? device.getAddress() : "") + "),";
					trackPoints.add(trackPoint);
				} else {
					if (!syncDateLogged) {
						syncDateLogged = true;
					}
				}
			}
		}
	}

	@Override
	final public List<BtleCommand> getOperations() {
		// Adds this band's commands to the list returned by the superclass.
		List<BtleCommand> operations = super.getOperations();
		operations.add(BtleCommand.NAME_REQUEST);
		operations.add(BtleCommand.MONITOR_PROPERTIES_START);
		operations.add(BtleCommand.MONITOR_PROPERTIES_STOP);
		operations.add(BtleCommand.HEART_RATE_METER_ON);
		operations.add(BtleCommand.HEART_RATE_METER_OFF);
		operations.add(BtleCommand.NOTIFICATION_CALLING);
		operations.add(BtleCommand.SEDENTARY_ALARM_SET);
		operations.add(BtleCommand.WATER_REMIND_ALARM);
		operations.add(BtleCommand.SET_USER_INFO);
		operations.add(BtleCommand.DATE_SET);
		operations.add(BtleCommand.SET_ALARM);
		operations.add(BtleCommand.SET_ALARMS);
		operations.add(BtleCommand.DATA_REQUEST);
		operations.add(BtleCommand.RESET);
		operations.add(BtleCommand.LOST_REPORT_ON);
		operations.add(BtleCommand.LOST_REPORT_OFF);
		operations.add(BtleCommand.D_ON);
		operations.add(BtleCommand.D_OFF);
		operations.add(BtleCommand.LISTEN_TO_BUTTON_ON);
		operations.add(BtleCommand.LISTEN_TO_BUTTON_OFF);
		return operations;
	}

	@Override
	final public SensorOperation createOperation(BtleCommand operationId) {
		// Maps each command to an operation for this band; commands not handled here go to the
		// superclass.
		if (operationId.equals(BtleCommand.NAME_REQUEST)) {
			return new ReadCommand(nameCharacteristic);
		}else if (operationId.equals(BtleCommand.MONITOR_PROPERTIES_START)) {
			return new NotifyCommand(monitorCharacteristic, true, true);
		}else if (operationId.equals(BtleCommand.MONITOR_PROPERTIES_STOP)) {
			return new NotifyCommand(monitorCharacteristic, false, true);
		}else if (operationId.equals(BtleCommand.HEART_RATE_METER_ON)) {
			return new WriteCommand(commandCharacteristic, "$H1".getBytes());
		}else if (operationId.equals(BtleCommand.HEART_RATE_METER_OFF)) {
			return new WriteCommand(commandCharacteristic, "$H0".getBytes());
		} else if (operationId.equals(BtleCommand.LOST_REPORT_ON)) {
			return new WriteCommand(commandCharacteristic, "$LLS1".getBytes());
		} else if (operationId.equals(BtleCommand.LOST_REPORT_OFF)) {
			return new WriteCommand(commandCharacteristic, "$LLS0".getBytes());
		} else if (operationId.equals(BtleCommand.D_ON)) {
			return new WriteCommand(commandCharacteristic, "$D1".getBytes());
		} else if (operationId.equals(BtleCommand.D_OFF)) {
			return new WriteCommand(commandCharacteristic, "$D0".getBytes());
		} else if (operationId.equals(BtleCommand.LISTEN_TO_BUTTON_ON)) {
			return new WriteCommand(commandCharacteristic, "$X1".getBytes());
		} else if (operationId.equals(BtleCommand.LISTEN_TO_BUTTON_OFF)) {
			return new WriteCommand(commandCharacteristic, "$X0".getBytes());
		}else if (operationId.equals(BtleCommand.NOTIFICATION_CALLING)) {
			return new WriteCommand(commandCharacteristic, "$P".getBytes());
		}else if (operationId.equals(BtleCommand.SEDENTARY_ALARM_SET)) {
			return new SedentaryAlarmCommand(new Options(5));
		}else if (operationId.equals(BtleCommand.WATER_REMIND_ALARM)) {
			return new WaterRemindCommand(new Options((byte) 0));
		}else if (operationId.equals(BtleCommand.SET_USER_INFO)) {
			PersonalProfile personalProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
			PersonalProfileMeasurement profileMeasurement = DataAccess.getInstance().getLatestMeasurement(personalProfile);

			// Defaults of 175 cm, 72 kg and 80 cm stride apply when no profile or measurement
			// exists. Each value is clamped (height 100-250, weight 25-250, stride 30-200) so that
			// it fits one unsigned byte; a 300 kg weight is sent as 250.
			int cmH = 175;
			int kgW = 72;
			int cmSL = 80;
			if (personalProfile != null) {
				cmH = (int) DistanceUnit.toUnit(personalProfile.height, DistanceUnit.cm);
				cmSL = (int) DistanceUnit.toUnit(personalProfile.strideLength, DistanceUnit.cm);
			}
			if (profileMeasurement != null) {
				kgW = (int) WeightFormat.convert(profileMeasurement.weight, WeightFormat.Kg);
			}
			int stride = Math.min(Math.max(cmSL, 30), 200);
			byte[] bytes = new byte[]{0x24, 0x42, (byte) Math.min(Math.max(cmH, 100), 250), (byte) Math.min(Math.max(kgW, 25), 250), (byte) stride};
			return new WriteCommand(commandCharacteristic, bytes);
		} else if (operationId.equals(BtleCommand.DATE_SET)) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;//Starts from 0, not from 1.
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			int hrs = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			int sec = cal.get(Calendar.SECOND);
			// Sends "$T" followed by two-digit year, month, day, hour, minute and second, with the
			// year taken modulo 100.
			byte[] bytes = String.format("$T%02d%02d%02d%02d%02d%02d", year % 100, month, dayOfMonth, hrs, min, sec).getBytes();
			return new WriteCommand(commandCharacteristic, bytes);
		} else if (operationId.equals(BtleCommand.SET_ALARM)) {
			// Test alarm: slot one rings five minutes from now, the other two slots get default
			// Alarm objects, and a toast reports the result.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, 5);
			Alarm alarm1 = new Alarm(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			Alarm alarm2 = new Alarm();
			Alarm alarm3 = new Alarm();

			return new AlarmsCommand(alarm1, alarm2, alarm3, true);

		} else if (operationId.equals(BtleCommand.SET_ALARMS)) {
			Alarm alarm1 = new Alarm(getAlarmSetting(0));
			Alarm alarm2 = new Alarm(getAlarmSetting(1));
			Alarm alarm3 = new Alarm(getAlarmSetting(2));

			return new AlarmsCommand(alarm1, alarm2, alarm3, false);
		} else if (operationId.equals(BtleCommand.DATA_REQUEST)) {
			// The compare-and-set from idle to requested lets only one request through; a running
			// sync gets a toast and a null operation. The SyncScheduleTask starts checking after
			// 16 s and then every 4 s for the end of the transfer.
			if (syncState.compareAndSet(0, 1)) {
				if (AppSettings.getBoolean2("sensor_synchronization_toast_enabled", true)) {
					Toaster.postToast(context.getString(R.string.sensor_sync_start, config.getId()));
				}
				final Timer timer = new Timer();

				timer.schedule(new SyncScheduleTask(this, timer), 16000, 4000);

				return new DataRequestCommand(this, commandCharacteristic, String.format("S").getBytes());
			} else {
				Toaster.postToast(context.getString(R.string.sensor_sync_processing, config.getId()));
				return null;
			}
		} else if (operationId.equals(BtleCommand.RESET)) {
			return new WriteCommand(commandCharacteristic, "$E".getBytes());
		} else {
			return super.createOperation(operationId);
		}
	}

	@Override
	final public int getHeartRate() {
		return heartRate;
	}

	@Override
	final public boolean isContinuousMonitorEnabled() {
		return AppSettings.getBoolean2(shouldRetry() + config.getId() + ".hr_monitor_continuous", true);
	}

	@Override
	final public void setContinuousMonitorEnabled(boolean b) {
		this.heartRateContinuous = b;
		AppSettings.putBoolean(shouldRetry() + config.getId() + ".hr_monitor_continuous", b);
	}

	@Override
	final public void activate() {
		super.activate();
		pedometerMonitor = isStepMonitorEnabled();
		heartRateContinuous = isContinuousMonitorEnabled();
	}

	@Override
	final public void deactivate() {
		super.deactivate();
	}

	@Override
	final public String getSyncSummary() {
		StringBuilder sb = new StringBuilder();
		// States 0 and 1 show the time of the last saved history point, or dashes if none, with
		// READY or START; state 2 shows how many points are buffered so far.
		switch (syncState.get()) {
			case 0: {
				long millis = AppSettings.getLong2(shouldRetry() + config.getId() + ".track_point.last.millis", -1L);
				if (millis > 0) {
					HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " + TimeFormat.formatTime(millis), sb);
				} else {
					HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " + context.getResources().getString(R.string.general_dashes), sb);
				}
				HtmlBuilder.appendBreak(sb, true);
				sb.append(context.getResources().getString(R.string.general_ready).toUpperCase());
				break;
			}
			case 1: {
				long millis = AppSettings.getLong2(shouldRetry() + config.getId() + ".track_point.last.millis", -1L);
				if (millis > 0) {
					HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " + TimeFormat.formatTime(millis), sb);
				} else {
					HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " + context.getResources().getString(R.string.general_dashes), sb);
				}
				HtmlBuilder.appendBreak(sb, true);
				sb.append(context.getResources().getString(R.string.general_start).toUpperCase());
				break;
			}
			case 2: {
				ArrayList<TrackPoint> points = trackPoints;
				HtmlBuilder.appendHeading(TextFormat.formatNumber(points != null ? points.size() : 0.0, 0, 0, ""), sb);
				HtmlBuilder.appendBreak(sb, true);
				sb.append(context.getResources().getString(R.string.general_processing).toUpperCase());
				break;
			}
			default:
				break;
		}
		return sb.toString();
	}

	@Override
	final public void setSleepMonitorEnabled(boolean connected) {
	}

	@Override
	final public void setSteps(int signal) {
	}

	@Override
	final public void setStepGoal(int intValue) {
	}

	@Override
	final public boolean supportsNotifications() {
		return true;
	}

	@Override
	final public boolean isStepGoalEditable() {
		return false;
	}

	@Override
	final public boolean hasSleepMonitor() {
		return false;
	}

	@Override
	final public int getPriority() {
		return 3;
	}

	@Override
	final public boolean supportsSpeed() {
		return true;
	}

	@Override
	final public boolean isSedentaryPauseSupported() {
		return false;
	}

	@Override
	final public boolean hasStepMonitor() {
		return true;
	}

	/**
	 * The band keeps three alarm slots (AlarmsCommand).
	 */
	@Override
	final public int getAlarmCount() {
		return 3;
	}

	@Override
	final public boolean isDisconnectionAlarmSupported() {
		return true;
	}

	@Override
	final public boolean isHydrationAlarmSupported() {
		return true;
	}

	@Override
	final public boolean isAlarmOptionsSupported() {
		return false;
	}

	@Override
	final public boolean isSyncing() {
		// Both requested and receiving count as syncing.
		return syncState.get() != 0;
	}

	@Override
	final public long getLastActivityUpdate() {
		// Written by TrackPointSyncTask at the end of each sync attempt; 0 when never synced,
		// which lets the one-hour checks in onConnected and checkTimeout pass.
		return AppSettings.getLong2(shouldRetry() + config.getId() + ".activity_track_last_update", 0);
	}

	@Override
	final public synchronized void startSync() {
		// The check is repeated on the new thread; the compare-and-set in createOperation is what
		// keeps a second request out.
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
	final public void resetSync() {
		// -1 makes the next sync keep every received point, since handleTrackData and
		// TrackPointSyncTask both ignore non-positive saved times.
		AppSettings.putLong(shouldRetry() + config.getId() + ".track_point.last.millis", -1L);
	}

	@Override
	final public int getStepGoal() {
		return -1;
	}

	@Override
	final public void onPoll() {
		super.onPoll();

		// Heart-rate control runs only when connected, used for tracking and not syncing.
		if (!isConnected()) return;
		if (!config.useForTracking) return;
		if (isSyncing()) return;

		long millisSinceLastHRUpdate = System.currentTimeMillis() - heartRateMillis;
		// With status listeners the meter is switched on when no reading came for 30 s and the
		// last on-command is over 30 s old. In continuous mode without listeners the limit is 60
		// s, and the meter is switched off when a reading came under 15 s ago and the on-command
		// is under 45 s old; example: reading 10 s ago, on-command 20 s ago queues
		// HEART_RATE_METER_OFF.
		if (heartRateContinuous || listener.hasStatusListeners()) {
			long millisSinceMeterOn = System.currentTimeMillis() - lastHeartRateMeterOn;
			if (listener.hasStatusListeners()) {
				if (millisSinceLastHRUpdate > 30000L && millisSinceMeterOn > 30000L) {
					lastHeartRateMeterOn = System.currentTimeMillis();
					pushOperation(createOperation(BtleCommand.HEART_RATE_METER_ON));
				}
			} else {
				if (millisSinceLastHRUpdate > 60000L) {
					if (millisSinceMeterOn > 60000L) {
						lastHeartRateMeterOn = System.currentTimeMillis();
						pushOperation(createOperation(BtleCommand.HEART_RATE_METER_ON));
					}
				} else if (millisSinceLastHRUpdate < 15000L && millisSinceMeterOn < 45000L) {
					pushOperation(createOperation(BtleCommand.HEART_RATE_METER_OFF));
				}
			}
		}
	}

	@Override
	final public void stop() {
		// Sync state goes back to idle before polling is disabled and the connection is stopped.
		syncState.set(0);
		setPollingEnabled(false);
		super.stop();
	}

	@Override
	final public boolean isSyncEnabled() {
		// Defaults to config.useForTracking when never set.
		return AppSettings.getBoolean2(shouldRetry() + config.getId() + ".synchronize_enabled", config.useForTracking);
	}

	@Override
	final public void setSyncEnabled(boolean b) {
		AppSettings.putBoolean(shouldRetry() + config.getId() + ".synchronize_enabled", b);
	}

	@Override
	final public boolean isSedentaryAlarmSupported() {
		return true;
	}

	/**
	 * Prefix of every per-device settings key used here and in TrackPointSyncTask.
	 */
	public abstract String shouldRetry();

	public final class SedentaryAlarmCommand extends SensorOperation {

		private final Options alarm;

		public SedentaryAlarmCommand(Options alarm) {
			this.alarm = alarm;
		}

		@Override
		public final void execute() {
			// Sends "$J" and the size as at least two digits, or 00 when disabled; size 90 gives
			// $J90 and size 120 gives $J120.
			byte[] bytes = String.format("$J%02d", alarm.lapEnabled ? alarm.size : 0).getBytes();

			commandCharacteristic.setValue(bytes);
			// When the write cannot be started, failedOps counts it and processNextCommand moves
			// on to the next queued operation.
			if (!writeCharacteristic(commandCharacteristic)) {
				failedOps++;
				processNextCommand();
			}
		}
	}

	public final class WaterRemindCommand extends SensorOperation {

		private final Options alarm;

		public WaterRemindCommand(Options alarm) {
			this.alarm = alarm;
		}

		@Override
		public final void execute() {
			// Frame carries the enabled flag, x1, x2 and size as single bytes, then two fixed
			// bytes; the byte casts keep only the low eight bits of each value.
			byte[] bytes = new byte[]{0x24, 0x57, (byte) (alarm.lapEnabled ? 0x01 : 0x00), (byte) alarm.x1, (byte) alarm.x2, (byte) alarm.size, 0x03, (byte) 0xe8};
			commandCharacteristic.setValue(bytes);
			if (!writeCharacteristic(commandCharacteristic)) {
				failedOps++;
				processNextCommand();
			}
		}
	}


	/**
	 * Writes all three alarm slots in one "$A" frame; notify decides whether onData reports the
	 * result with a toast.
	 */
	public final class AlarmsCommand extends SensorOperation {
		private Alarm alarm1;
		private Alarm alarm2;
		private Alarm alarm3;
		private boolean notify;

		public AlarmsCommand(Alarm alarm1, Alarm alarm2, Alarm alarm3, boolean notify) {
			this.notify = notify;
			this.alarm1 = alarm1;
			this.alarm2 = alarm2;
			this.alarm3 = alarm3;
		}


		@Override
		public final void execute() {
			// Each slot is five characters from formatAlarm, so the frame is "$A" plus 15
			// characters; an enabled 7:05 alarm gives 10705 and a disabled one 00000.
			byte[] bytes = ("$A" +
					formatAlarm(alarm1.enabled, alarm1.hour, alarm1.minute) +
					formatAlarm(alarm2.enabled, alarm2.hour, alarm2.minute) +
					formatAlarm(alarm3.enabled, alarm3.hour, alarm3.minute)
			).getBytes();

			commandCharacteristic.setValue(bytes);
			if (!writeCharacteristic(commandCharacteristic)) {
				failedOps++;
				processNextCommand();
			}
		}

		@Override
		public final void onData(int status, byte[] data) {
			// The superclass handles the result first; the toast depends only on the status code.
			super.onData(status, data);

			if (notify) {
				if (status != 0) {
					Toaster.postToast(context.getString(R.string.sensor_alarm_fail, "1/2/3", config.getId()));
				} else {
					Toaster.postToast(context.getString(R.string.sensor_alarm_set, "1/2/3", "", config.getId()));
				}
			}
		}

		 private static String formatAlarm(boolean sw, int hour, int minute) {
			if (sw) {
				return String.format("1%02d%02d", hour, minute);
			} else {
				return "00000";
			}
		}
	}
}
