/*
 * Uses the microphone and the light sensor, and every 15 s sends the host a state of 0, 1 or 2
 * together with the light level through onStatusMessage. A recording task on a single-thread
 * executor reads 50 ms blocks of 16 kHz audio and computes each block's RMS. It opens a Segment
 * while the moving average of the last 10 RMS values exceeds the current RMS by more than 10, and
 * queues finished segments in the shared SegmentBuffer. The timer drains that queue, merges
 * neighbouring segments and judges the count, spacing and length of high-energy ones. deactivate
 * stops the timer, cancels the task and drops the buffer.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.torrolix.and.gliderun.BuildConfig;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Task;
import com.torrolix.and.util.buffer.MovingAverage;
import com.torrolix.and.util.buffer.Rms;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class SleepSensor extends AbstractSensor implements SensorEventListener {
	private final ExecutorService executor;

	private final Context context;

	public static final String TAG = "i";

	AudioRecord audioRecord;

	private final SensorManager sensorManager;

	private Sensor lightSensor;

	private Timer timer;

	private Task recordingTask;

	/**
	 * Shared by the recording thread and the timer; deactivate sets it to null, and the recording
	 * loop then ends through the caught NullPointerException.
	 */
	SegmentBuffer sampleBuffer;

	public SleepSensor(TrackSensor config, SensorHost outputListener,
			Context context) {
		super(config, outputListener);

		this.context = context;

		executor = AppUtils.newNamedSingleThreadExecutor("in_slp");

		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public final boolean isRunnable() {
		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// The executor is shut down when the object is finalized.
		executor.shutdownNow();
	}

	@Override
	public final void doConnect() {
		lightSensor = SleepSensor.this.sensorManager
				.getDefaultSensor(Sensor.TYPE_LIGHT);

		// Without RECORD_AUDIO permission the state is left unchanged.
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

			setState(SensorState.CONNECTED);
		}
	}

	@Override
	public final String getSensorName() {
		return "InternalSleep";
	}

	@Override
	public final String getDisplayName(Context context) {
		return context.getString(R.string.sensor_internal_activity_sleep);
	}

	@Override
	public final ConnectionType getConnectionType() {
		return ConnectionType.INT;
	}

	final class Segment {
		/**
		 * Set when the first quiet-enough block of a run arrives.
		 */
		final long startTime = System.currentTimeMillis();
		DescriptiveStatistics stats = new DescriptiveStatistics();

		public Segment() {
		}

		public final long getEndTime() {
			// The end time comes from the value count rather than the wall clock.
			return startTime + getDuration();
		}

		@Override
		public final String toString() {
			return startTime + "(" + getDuration() + " ms) [" + stats + "]";
		}

		final long getDuration() {
			// Each unit of stats.getN() counts as 50 ms, the length of one 800-sample read.
			return stats.getN() * 50;
		}
	}

	final class SegmentBuffer {
		Segment current;
		Queue<Segment> segments = new ConcurrentLinkedQueue<Segment>();

		/**
		 * The average of the last 10 block RMS values is the baseline that each block is compared
		 * against.
		 */
		MovingAverage energyWindow = new MovingAverage(10);

		public SegmentBuffer() {
		}
	}

	private boolean active = true;

	/**
	 * shortStats holds the gaps in ms between the starts of consecutive high-energy segments;
	 * longStats holds their durations.
	 */
	DescriptiveStatistics shortStats = new DescriptiveStatistics();

	DescriptiveStatistics longStats = new DescriptiveStatistics();

	/**
	 * Stays null until the first light event and is then reported as -1.
	 */
	private Float lightLevel;

	private synchronized void setTimerEnabled(boolean enabled) {
		if (enabled) {
			// The timer is created only once, so enabling it again while it runs does nothing.
			if (timer == null) {
				timer = new Timer();

				timer.schedule(new TimerTask() {
					public final void run() {
						// A local copy, because deactivate may null the field while this runs.
						SegmentBuffer sampleBufferAux = sampleBuffer;

						if (sampleBufferAux != null) {
							int lightLevelAux = lightLevel != null ? lightLevel
									.intValue() : -1;

							// Merge segments that are close in time and level
							LinkedList<Segment> segments = new LinkedList<Segment>();
							Segment segment;

							// A segment merges into the previous one if it starts under 205 ms
							// after that one's computed end and its first value differs from that
							// one's last value by under 50. For example, start 1000 with 4 values
							// ends at 1200, so a segment at 1350 can merge.
							while (!sampleBufferAux.segments.isEmpty()) {
								segment = sampleBufferAux.segments.poll();

								if (segments.isEmpty()) {
									segments.add(segment);
								} else {
									Segment segmentAux = segments.getLast();

									if (BuildConfig.DEBUG)
										Log.d(TAG, "NEXT: " + segment);

									if ((segment.startTime - segments
											.getLast().getEndTime() < 205)
											&& (Math.abs(segment.stats.getElement(0)
													- segmentAux.stats
															.getElement((int) (segmentAux.stats
																	.getN() - 1)))) < 50) {
										for (int a = 0; a < segment.stats.getN(); a++) {
											segmentAux.stats
													.addValue(segment.stats.getElement(a));
										}
									} else {
										segments.add(segment);
									}
								}
							}

							shortStats.clear();
							longStats.clear();
							Segment lastSegment = null;
							for (Segment sample : segments) {
								// Energy is the sum of squares of a segment's detect values; only
								// segments above 1000 count as regions.
								double energy = sample.stats.apply(new org.apache.commons.math3.stat.descriptive.summary.SumOfSquares());
								if (BuildConfig.DEBUG)
									Log.d(TAG,
											"Energy potential [" + sample.startTime + "," + sample.getEndTime() + "] duration="
													+ sample.getDuration()
													+ "=" + energy);
								if (energy > 1000) {
									longStats.addValue(sample.getDuration());

									if (lastSegment != null) {
										shortStats.addValue(sample.startTime
												- lastSegment.startTime);
									}
									lastSegment = sample;
								}
							}

							long regions = longStats.getN();
							boolean asleep = false;
							// Asleep needs 4 to 7 regions with both the mean gap and the mean
							// duration under 60 ms.
							if (regions > 2) {
								if (BuildConfig.DEBUG)
									Log.i(TAG, "[means " + shortStats.getMean()
											+ ", " + longStats.getMean() + "]");
								double shortMean = shortStats.getMean();
								double longMean = longStats.getMean();
								asleep = shortMean < 60 && longMean < 60
										&& regions > 3 && regions < 8;
							}

							boolean unconfident = regions > 0 && !asleep;
							if (BuildConfig.DEBUG)
								Log.i(TAG, "[region count " + regions
										+ ", " + asleep + "(" + unconfident + ")]");
							// Gives 2 when there are regions but not asleep, 1 when asleep and 0
							// when there are no regions.
							int actualState = unconfident ? 2 : asleep ? 1 : 0;
							if (BuildConfig.DEBUG)
								Log.i(TAG, "[state " + actualState
										+ ", " + 0 + "(" + lightLevelAux + ")]");
							listener.onStatusMessage(actualState, lightLevelAux, config.getId());

						}

					}
				}, 15000, 15000);
			}
		} else {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
	}

	protected AtomicBoolean running = new AtomicBoolean(false);

	@Override
	public final void activate() {
		if (BuildConfig.DEBUG)
			Log.d(TAG, "Connecting " + state);

		// Only the first activation starts the recording task, but the timer and the ACTIVE state
		// are set on every call.
		if (running.compareAndSet(false, true)) {
			if (lightSensor != null) {
				sensorManager.registerListener(this, lightSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}

			sampleBuffer = new SegmentBuffer();

			recordingTask = new Task() {
				private int minBufferSize;
				private short[] audioBuffer;

				@Override
				public final void run() {
					try {
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
						// 800 samples of 16 kHz mono audio take 50 ms, which matches
						// Segment.getDuration.
						audioBuffer = new short[400 * 2];

						// The recorder is reused while it stays initialized, and its buffer is
						// never smaller than 800 samples.
						if (minBufferSize == 0
								|| audioRecord == null
								|| audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
							minBufferSize = AudioRecord.getMinBufferSize(
									SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
									AUDIO_ENCODING);
							if (minBufferSize < audioBuffer.length)
								minBufferSize = audioBuffer.length;

							audioRecord = new AudioRecord(
									MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
									CHANNELS, AUDIO_ENCODING, minBufferSize);
						}

						audioRecord.startRecording();

						try {
							while (!cancelled) {
								minBufferSize = audioRecord.read(audioBuffer, 0,
										audioBuffer.length);

								SegmentBuffer captureSampleBuffer = sampleBuffer;

								double rms = Rms.rms(audioBuffer);

								captureSampleBuffer.energyWindow.add(rms);

								double detect = captureSampleBuffer.energyWindow
										.average()
										- rms;
								double detect2 = 10;

								// detect is positive only when the block's RMS is more than 10
								// below the recent average.
								detect = Math.max(detect - detect2, 0);

								if (detect > 0) {
									if (captureSampleBuffer.current == null) {
										captureSampleBuffer.current = new Segment();
									}
									// A segment keeps at most 1000 values, which is 50 s; later
									// values are dropped while it stays open.
									if (captureSampleBuffer.current.stats
											.getN() < 1000) {
										captureSampleBuffer.current.stats
												.addValue(detect);
									}
								} else {
									if (captureSampleBuffer.current != null) {
										// The queue holds at most 100 segments, and finished ones
										// beyond that are dropped.
										if (captureSampleBuffer.segments.size() < 100) {
											captureSampleBuffer.segments
													.add(captureSampleBuffer.current);
										} else {
											if (BuildConfig.DEBUG)
												Log.e(TAG, "Excessive");
										}
										captureSampleBuffer.current = null;
									}
								}
							}
						} catch (NullPointerException e) {
							// The sample buffer is cleared when sensing stops
							if (BuildConfig.DEBUG)
								Log.e(TAG, "NULL POINTER ["
										+ audioBuffer + "]");
						}
						// Reached after a cancel or a null buffer; an IllegalStateException
						// instead releases the recorder and clears the field.
						audioRecord.stop();
						audioRecord.release();
					} catch (java.lang.IllegalStateException e) {
						if (BuildConfig.DEBUG)
							Log.e(TAG, "TASK: " + e, e);
						if (audioRecord != null) {
							audioRecord.release();
							audioRecord = null;
						}
					}
				}

			};
			executor.execute(recordingTask);
		}
		setState(SensorState.ACTIVE);

		setTimerEnabled(true);
	}

	@Override
	public final void deactivate() {
		if (BuildConfig.DEBUG)
			Log.d(TAG, "Disconnecting " + state);
		// The timer stops first so it does not judge a buffer that is being dropped.
		setTimerEnabled(false);

		if (running.compareAndSet(true, false)) {
			sensorManager.unregisterListener(this);
		}

		if (recordingTask != null) {
			recordingTask.cancelled = true;
		}
		// Clearing the buffer ends the recording loop at its next read, even before the cancelled
		// flag is seen.
		sampleBuffer = null;

		connectIfActive();
	}

	@Override
	public final void disconnect() {
		deactivate();
		updateWaitingState();
	}

	@Override
	public final SensorState initialState() {
		return SensorState.DISCONNECTED;
	}

	@Override
	public final int getUpdateIntervalMillis() {
		return 1500;
	}

	private static final int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private static final int SAMPLE_RATE = 16000;

	@Override
	public final boolean supportsBattery() {
		return true;
	}

	// SERVICE IMP ----------------------------------------

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only the light sensor is registered, so every event carries illuminance in values[0].
		lightLevel = event.values[0];
	}

}
