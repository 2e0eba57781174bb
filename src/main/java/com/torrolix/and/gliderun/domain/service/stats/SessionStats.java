/*
 * Holds one session's time series in TreeMaps keyed by timestamp and derives sleep and activity
 * figures from them. analyze turns the integer values in samples into a timeline of levels: it
 * groups samples by the band their moving average falls in and hands each finished group to
 * fillRange or analyzeRange. selectMainInterval then picks the main sleep span from levels, and
 * computeZoneTimes and computeRestStats total time per level and the interruptions inside that
 * span; computeRestStats does nothing until sleepStart and sleepEnd are positive. fromJson and
 * toJson map every series to parallel time and value arrays in the nested SessionData class
 * through Gson, and groupByDay and averageByHour aggregate steps per day and heart rates per hour.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.buffer.MovingAverage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Sessions sort by dayStart through compareTo; dayStart, sleepStart, sleepEnd, the sleep and
 * activity totals and the other summary fields used here are inherited, not declared in this
 * class.
 */
public class SessionStats extends DaySummary implements Comparable {
    /**
     * In analyzeRange, a minute of a deep range gets level 100 instead of 200 when its raw sample
     * is at most this value, or when it lies within five minutes of either end of the range.
     */
    public static final Integer LEVEL_THRESHOLD = 50;
    private static final String TAG = "b";
    public long startTime;
    /**
     * Timeline written by analyze and read by selectMainInterval, computeZoneTimes and
     * computeRestStats; each value holds until the next key, and a change of zone is written as
     * the old value at t-2, a 0 marker at t-1 and the new value at t.
     */
    public TreeMap<Long, Integer> levels = new TreeMap<>();
    public TreeMap<Long, Integer> tracks = new TreeMap<>();
    /**
     * Integer readings keyed by timestamp that analyze classifies; the per-minute lookups in
     * analyzeRange only find keys that lie a whole number of minutes after the range start.
     */
    public TreeMap<Long, Integer> samples = new TreeMap<>();
    public TreeMap<Long, Integer> heartRates = new TreeMap<>();
    public TreeMap<Long, Integer> steps = new TreeMap<>();
    public TreeMap<Long, Double> temperatures = new TreeMap<>();
    public TreeMap<Long, Double> glucose = new TreeMap<>();
    public TreeMap<Long, Double> bloodPressureSys = new TreeMap<>();
    public TreeMap<Long, Double> bloodPressureDia = new TreeMap<>();
    public TreeMap<Long, Integer> snores = new TreeMap<>();
    /**
     * The profile's strides at the time the stats were built.
     */
    public double strideLengthWalk;
    public double strideLengthRun;

    @Override
    public int compareTo(Object object) {
        SessionStats other = (SessionStats) object;
        if (other != null) {
            if (this.dayStart < other.dayStart) {
                return -1;
            }
            if (this.dayStart == other.dayStart) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Assigns levels to one group of samples between intervalStart and intervalEnd. It may mark a
     * long empty lead-in as -1, then either fills the whole range with one state (-1, 100 or 200)
     * or, when deep survives every check below, writes per-minute levels of 50, 100 or 200 through
     * applySleepFilter. activeInterval carries the last range accepted as sleep across calls in
     * one analyze pass, and smoothedSamples only feeds the strict percentile check.
     */
    private void analyzeRange(long intervalStart, long intervalEnd, long now, boolean deep, SleepConfig sleepConfig, TreeMap<Long, Integer> smoothedSamples, IntervalHolder activeInterval) {
        // Leading empty samples of the range are marked as missing when they span too long
        Iterator<Map.Entry<Long, Integer>> sampleIterator = this.samples.entrySet().iterator();
        long lastEmptyTime = 0L;
        long effectiveStart;
        // Walks samples in ascending key order: keys outside the open range (intervalStart,
        // intervalEnd) are skipped, the first nonzero key inside ends the loop as effectiveStart,
        // and zero-valued keys inside are remembered.
        while (true) {
            if (!sampleIterator.hasNext()) {
                // Reached when no nonzero sample lies inside the range; effectiveStart becomes the
                // last zero sample inside, or 0 when there was none, and a 0 makes the difference
                // below negative, so the range keeps intervalStart.
                effectiveStart = lastEmptyTime;
                break;
            }
            Map.Entry<Long, Integer> entry = sampleIterator.next();
            effectiveStart = entry.getKey().longValue();
            if (effectiveStart <= intervalStart || effectiveStart >= intervalEnd) {
                continue;
            }
            if (entry.getValue().intValue() != 0) {
                break;
            }
            lastEmptyTime = effectiveStart;
        }
        // Example with a hypothetical maxInterval of 1,800,000 ms: intervalStart at 0 and the
        // first nonzero sample at 2,400,000 ms give a 40-minute lead-in that is filled with -1,
        // and analysis starts at 2,400,000; a 20-minute lead-in stays part of the range.
        if (effectiveStart - intervalStart > sleepConfig.maxInterval) {
            fillRange(intervalStart, effectiveStart, -1);
        } else {
            effectiveStart = intervalStart;
        }

        // Counts over samples strictly inside (effectiveStart, intervalEnd): samplesCount holds
        // values at or above minSamples, samplesClusterCount those also at or above sampleRate,
        // and validSamplesCount the runs of such values that a lower sample ends within 120,000 ms
        // of the run's first sample.
        long validSamplesStart = 0L;
        int samplesCount = 0;
        int validSamplesCount = 0;
        int samplesClusterCount = 0;
        for (Iterator sampleIterator2 = this.samples.entrySet().iterator(); sampleIterator2.hasNext(); ) {
            Map.Entry entry2 = (Map.Entry) sampleIterator2.next();
            long sampleTime2 = ((Long) entry2.getKey()).longValue();
            if (sampleTime2 > effectiveStart && sampleTime2 < intervalEnd) {
                int sampleValue = ((Integer) entry2.getValue()).intValue();
                if (sampleValue >= sleepConfig.minSamples) {
                    // A validSamplesStart of 0 means no run is open; a run still open when the
                    // loop ends is never added to validSamplesCount.
                    if (validSamplesStart == 0) {
                        validSamplesStart = sampleTime2;
                    }
                    samplesCount++;
                    if (sampleValue >= sleepConfig.sampleRate) {
                        samplesClusterCount++;
                    }
                } else if (validSamplesStart != 0) {
                    // Example with minSamples 4: values 5, 6, 1 at minutes 0, 1, 2 end the run
                    // 120,000 ms after it began, which is not under the limit, so it is not
                    // counted; values 5, 1 at minutes 0, 1 are counted.
                    if (sampleTime2 - validSamplesStart < 120000L) {
                        validSamplesCount++;
                    }
                    validSamplesStart = 0;
                }
            }
        }
        long intervalDuration = intervalEnd - effectiveStart;
        // isNewInterval means the range is shorter than 5 minutes (300,000 ms).
        boolean isNewInterval = intervalDuration < 300000L;
        // wasInGap needs the last accepted interval to end within 10 minutes (600,000 ms) before
        // or after intervalStart, and isInitialInterval also needs that interval to have lasted
        // over 6,000 ms; a 20-minute interval ending 3 minutes before intervalStart qualifies.
        boolean wasInGap = activeInterval.current != null && Math.abs(activeInterval.current.getEnd() - intervalStart) < 600000L;
        boolean isInitialInterval = (wasInGap ? activeInterval.current.duration : 0L) > 6000L;
        // Converts milliseconds to hours for the per-hour rates below; 5,400,000 ms gives 1.5.
        double durationHours = (double) intervalDuration / 3600000.0D;
        if (!deep) {
        }
        // When no sample reaches minSamples, a short range that closely follows an accepted
        // interval continues it at state 100 and becomes the new current interval; any other such
        // range is marked -1.
        if (samplesCount == 0) {
            if (isNewInterval && isInitialInterval) {
                fillRange(effectiveStart, intervalEnd, 100);
                activeInterval.current = new Interval(intervalStart, intervalDuration);
                return;
            }
            fillRange(effectiveStart, intervalEnd, -1);
            return;
        }
        if (deep) {
            boolean highIntensity;
            // Example: 12 samples at or above sampleRate in 1.5 hours is a rate of 8 per hour; if
            // that exceeds scale, the range skips the per-minute analysis and ends as 200.
            if (((double) samplesClusterCount / durationHours) > sleepConfig.scale) {
                highIntensity = true;
            } else {
                highIntensity = false;
            }

            boolean manyActiveClusters;
            // Compares the count of short runs with threshold runs per hour; with few such runs
            // the range stays deep only when it is short and closely follows an accepted interval.
            if (validSamplesCount > sleepConfig.threshold * durationHours) {
                manyActiveClusters = true;
            } else {
                manyActiveClusters = false;
            }

            if (highIntensity) {
                deep = false;
            } else if (!manyActiveClusters) {
                if (isNewInterval && isInitialInterval) {
                } else {
                    deep = false;
                }
            }
        }

        if (deep) {
            // A range no longer than minSleepDuration stays deep only when it follows closely on
            // an accepted interval longer than 6,000 ms.
            if (intervalDuration <= sleepConfig.minSleepDuration) {
                if (isInitialInterval) {
                } else {
                    deep = false;
                }
            }
        }

        DescriptiveStatistics stats = null;

        if (deep) {
            stats = new DescriptiveStatistics();
            int lastKnownActivity = 0;
            // Builds one value per minute from effectiveStart to intervalEnd inclusive, holding
            // the last seen sample (0 before the first); samples.get only matches keys a whole
            // number of minutes after effectiveStart.
            for (long t = effectiveStart; t <= intervalEnd; t += 60000L) {
                Integer value = this.samples.get(t);
                if (value != null) {
                    lastKnownActivity = value.intValue();
                }
                stats.addValue((double) lastKnownActivity);
            }

            if (sleepConfig.strict) {
                // In strict mode the range stays deep only if the 30th percentile of the held raw
                // values is at most 0.01 and the 30th percentile of the averaged values is at most
                // 1.1.
                double rawPercentile = stats.getPercentile(30.0);

                DescriptiveStatistics smoothedStats = new DescriptiveStatistics();
                for (long t = effectiveStart; t <= intervalEnd; t += 60000L) {
                    Integer smoothedValue = smoothedSamples.get(t);
                    // Minutes missing from smoothedSamples fall back to lastKnownActivity, which
                    // at this point is the final held value of the loop above, not a per-minute
                    // hold.
                    smoothedStats.addValue((double) (smoothedValue != null ? smoothedValue.intValue() : lastKnownActivity));
                }
                double smoothedPercentile = smoothedStats.getPercentile(30.0);

                if (rawPercentile > 0.01 || smoothedPercentile > 1.1) {
                    deep = false;
                }
            }
        }

        if (deep) {
            // The 95th percentile of the held values becomes the acceptance bound of the moving
            // window: only values at or above it pass the overridden isValid.
            double percentile = stats.getPercentile(95.0);
            MovingAverage localSamples = new MovingAverage(sleepConfig.sampleWindow) {
                @Override
                public final boolean isValid(Double value) {
                    return value != null && value >= percentile;
                }
            };
            // Every prefill value is 1 above percentile, so all of them pass isValid.
            for (int i = 0; i < sleepConfig.sampleWindow; i++) {
                localSamples.add(1.0d + percentile);
            }
            TreeMap filtered = new TreeMap();
            // Each raw sample on the minute grid is passed through localSamples.filter and
            // truncated to int; minutes with no sample get no entry, and the TreeMap keeps the
            // entries in time order for the list below.
            long t2 = effectiveStart;
            while (t2 <= intervalEnd) {
                Integer rawSample = this.samples.get(t2);
                if (rawSample != null) {
                    filtered.put(t2, Integer.valueOf((int) localSamples.filter(rawSample.intValue())));
                }
                t2 += 60000L;
            }

            // Bridge short drops below 5 that recover within the next 20 samples
            ArrayList filteredList = new ArrayList(filtered.entrySet());
            int lastValue = 0;
            // Example: filtered values 8, 3, 2, 7 become 8, 8, 8, 7 because 7 recovers within 20
            // entries of the drop. A value of exactly 5 counts neither as a drop nor as a
            // recovery, and a drop with no recovery inside the window is left as it is.
            for (int i2 = 0; i2 < filteredList.size(); i2++) {
                Integer currentValId = (Integer) ((Map.Entry) filteredList.get(i2)).getValue();
                if (currentValId.intValue() < 5 && lastValue > 5) {
                    for (int i3 = i2; i3 < Math.min(i2 + 20, filteredList.size()); i3++) {
                        Integer futureValId = (Integer) ((Map.Entry) filteredList.get(i3)).getValue();
                        if (futureValId.intValue() > 5) {
                            // The list holds the TreeMap's own entries, so setValue rewrites
                            // filtered itself; later outer iterations then read the bridged value
                            // as currentValId and keep lastValue above 5.
                            for (int i4 = i2; i4 < Math.min(i3, filteredList.size()); i4++) {
                                ((Map.Entry) filteredList.get(i4)).setValue(Integer.valueOf(lastValue));
                            }
                            break;
                        }
                    }
                }
                lastValue = currentValId.intValue();
            }

            // The range opens with a 0 marker one millisecond before effectiveStart and the
            // filtered state 100 at effectiveStart; the loop below overwrites that entry if
            // filtered also holds effectiveStart.
            Integer currentValue = applySleepFilter(100, effectiveStart);
            this.levels.put(Long.valueOf(effectiveStart - 1L), Integer.valueOf(0));
            this.levels.put(Long.valueOf(effectiveStart), currentValue);
            Integer prevLevel = currentValue;
            for (Iterator prevValId = filteredList.iterator(); prevValId.hasNext(); ) {
                Map.Entry entry2 = (Map.Entry) prevValId.next();
                Integer currentValId2 = (Integer) entry2.getValue();
                Long timestamp = (Long) entry2.getKey();
                // Per filtered minute, a value below minSegment gives 50. Other values give 100
                // within the first or last 5 minutes of the range, or when the raw sample is at
                // most LEVEL_THRESHOLD, and 200 otherwise. Each state passes through
                // applySleepFilter with the minute's timestamp.
                if (currentValId2.intValue() < sleepConfig.minSegment) {
                    Integer targetLevel = applySleepFilter(50, timestamp.longValue());
                    // A zone change writes the old level at t-2 and a 0 marker at t-1 before the
                    // new level at t; within one zone only t is written.
                    if (HeartRateZones.differsInZone(targetLevel, prevLevel)) {
                        this.levels.put(Long.valueOf(timestamp.longValue() - 2L), prevLevel);
                        this.levels.put(Long.valueOf(timestamp.longValue() - 1L), Integer.valueOf(0));
                    }
                    this.levels.put(timestamp, targetLevel);
                    prevLevel = targetLevel;
                } else {
                    Integer sampleValue = this.samples.get(timestamp);
                    if (timestamp.longValue() <= effectiveStart + 300000L || timestamp.longValue() >= intervalEnd - 300000L || sampleValue.intValue() <= LEVEL_THRESHOLD.intValue()) {
                        Integer targetLevel = applySleepFilter(100, timestamp.longValue());
                        if (HeartRateZones.differsInZone(targetLevel, prevLevel)) {
                            this.levels.put(Long.valueOf(timestamp.longValue() - 2L), prevLevel);
                            this.levels.put(Long.valueOf(timestamp.longValue() - 1L), Integer.valueOf(0));
                        }
                        this.levels.put(timestamp, targetLevel);
                        prevLevel = targetLevel;
                    } else {
                        Integer targetLevel = applySleepFilter(200, timestamp.longValue());
                        if (HeartRateZones.differsInZone(targetLevel, prevLevel)) {
                            this.levels.put(Long.valueOf(timestamp.longValue() - 2L), prevLevel);
                            this.levels.put(Long.valueOf(timestamp.longValue() - 1L), Integer.valueOf(0));
                        }
                        this.levels.put(timestamp, targetLevel);
                        prevLevel = targetLevel;
                    }
                }
            }
            // Closes the range the same way fillRange does: the last level holds through
            // intervalEnd up to 2 ms before the next minute, and a 0 marker at intervalEnd +
            // 59,999 ends it.
            this.levels.put(Long.valueOf(intervalEnd), prevLevel);
            this.levels.put(Long.valueOf(intervalEnd + 60000L - 2L), prevLevel);
            this.levels.put(Long.valueOf(intervalEnd + 60000L - 1L), Integer.valueOf(0));
        } else {
            // A range that failed any check is marked 200 throughout.
            fillRange(effectiveStart, intervalEnd, 200);
        }

        // The recorded interval starts at intervalStart and lasts intervalDuration, which is
        // measured from effectiveStart, so its end falls short of intervalEnd by any lead-in that
        // was cut.
        if (deep) {
            activeInterval.current = new Interval(intervalStart, intervalDuration);
        }
    }

    /**
     * Writes one state over [timestampStart, timestampEnd]: a 0 marker at start - 1, the filtered
     * state at start, new entries only at minutes where applySleepFilter moves the state into
     * another zone, then the filtered end state held to end + 59,998 with a 0 marker at end +
     * 59,999. Example: fillRange(0, 180000, 300) checks minutes 60,000 and 120,000 and closes with
     * entries at 180,000, 239,998 and 239,999.
     */
    private void fillRange(long timestampStart, long timestampEnd, int state) {
        Integer adjustedState = applySleepFilter(state, timestampStart);
        this.levels.put(Long.valueOf(timestampStart - 1L), Integer.valueOf(0));
        // Calls Logs.logTrack when a level already exists at timestampStart, then overwrites that
        // level.
        if (this.levels.get(Long.valueOf(timestampStart)) != null) {
            Logs.logTrack();
        }
        this.levels.put(Long.valueOf(timestampStart), adjustedState);
        Integer prevState = adjustedState;
        // When timestampEnd is not after timestampStart, only the two start entries are written,
        // with no closing marker.
        if (timestampEnd > timestampStart) {
            for (long time = timestampStart + 60000L; time < timestampEnd; time += 60000L) {
                Integer currentAdjustedState = applySleepFilter(state, time);
                if (HeartRateZones.differsInZone(currentAdjustedState, prevState)) {
                    this.levels.put(Long.valueOf(time - 2L), prevState);
                    this.levels.put(Long.valueOf(time - 1L), Integer.valueOf(0));
                    this.levels.put(Long.valueOf(time), currentAdjustedState);
                    prevState = currentAdjustedState;
                }
            }

            Integer finalAdjustedState = applySleepFilter(state, timestampEnd);
            this.levels.put(Long.valueOf(timestampEnd), finalAdjustedState);
            this.levels.put(Long.valueOf(timestampEnd + 60000L - 2L), finalAdjustedState);
            this.levels.put(Long.valueOf(timestampEnd + 60000L - 1L), Integer.valueOf(0));
        }
    }

    /**
     * Converts samples into the levels timeline in two passes. The first takes a 10-value moving
     * average at each sample. The second groups consecutive samples by the band of that average
     * and passes each finished group to fillRange as state 300 (above upperBound) or to
     * analyzeRange (between level and lowerBound with deep false, at or below level with deep
     * true). intervalStart only seeds the window variables.
     */
    public final void analyze(long intervalStart, SleepConfig sleepConfig) {
        IntervalHolder activeInterval = new IntervalHolder();
        // smoothedSamples is this.samples itself, not a copy.
        TreeMap<Long, Integer> smoothedSamples = this.samples;
        MovingAverage localSamples = new MovingAverage(10);
        TreeMap<Long, Integer> calculatedSensitivity = new TreeMap<>();
        Map.Entry lastSampleEntry = null;
        // One value per elapsed minute goes into the moving window
        for (Iterator sampleIterator2 = smoothedSamples.entrySet().iterator(); sampleIterator2.hasNext(); ) {
            Map.Entry sampleEntry = (Map.Entry) sampleIterator2.next();
            long sampleTime = ((Long) sampleEntry.getKey()).longValue();
            int sampleValue = ((Integer) sampleEntry.getValue()).intValue();

            // A sample enters the window once per whole minute since the previous sample, and the
            // first sample once. Samples at 0 and 180,000 ms add the second value three times. A
            // sample less than a minute after its predecessor adds nothing, but the current
            // average is still recorded for it.
            long samplesSize = lastSampleEntry == null ? 60000L : sampleTime - ((Long) lastSampleEntry.getKey()).longValue();
            for (int minuteIndex = 0; minuteIndex < samplesSize / 60000L; minuteIndex++) {
                localSamples.add(sampleValue);
            }

            // The window average is truncated to int and keyed by the sample's own timestamp, so
            // every key of samples has an entry for the lookup in the next loop.
            calculatedSensitivity.put(sampleTime, Integer.valueOf((int) localSamples.average()));
            lastSampleEntry = sampleEntry;
        }

        // At most one of the three flags is true at a time, because each branch below closes the
        // other open groups before opening its own; each group keeps its first and its latest
        // sample time.
        boolean inSensitiveSleep = false;
        boolean inMediumrangeSensitiveSleep = false;
        boolean inLooseSensitiveSleep = false;
        long looseWindowStart = intervalStart;
        long looseSleepIntervalEnd = intervalStart;
        long mediumWindowStart = intervalStart;
        long mediumPeriodEnd = intervalStart;
        long sensitiveWindowStart = intervalStart;
        long sensitivePeriodEnd = intervalStart;
        Map.Entry sampleEntry2 = null;
        Iterator sampleIterator3 = this.samples.entrySet().iterator();
        while (sampleIterator3.hasNext()) {
            sampleEntry2 = (Map.Entry) sampleIterator3.next();
            long sampleTime = ((Long) sampleEntry2.getKey()).longValue();
            double sampleValue = calculatedSensitivity.get(sampleTime).intValue();
            // Above upperBound: opens or extends the group that is later filled as state 300,
            // first closing any open group from the two lower bands through analyzeRange.
            if (sampleValue > sleepConfig.sensitivity.upperBound) {
                if (!inSensitiveSleep) {
                    inSensitiveSleep = true;
                    looseWindowStart = sampleTime;
                }
                if (inLooseSensitiveSleep) {
                    analyzeRange(sensitiveWindowStart, sensitivePeriodEnd, sampleTime, true, sleepConfig, calculatedSensitivity, activeInterval);
                    inLooseSensitiveSleep = false;
                }
                if (inMediumrangeSensitiveSleep) {
                    analyzeRange(mediumWindowStart, mediumPeriodEnd, sampleTime, false, sleepConfig, calculatedSensitivity, activeInterval);
                    inMediumrangeSensitiveSleep = false;
                }
                looseSleepIntervalEnd = sampleTime;
            } else if (sampleValue > sleepConfig.sensitivity.lowerBound && sampleValue <= sleepConfig.sensitivity.upperBound) {
                if (inSensitiveSleep) {
                    inSensitiveSleep = false;
                    fillRange(looseWindowStart, looseSleepIntervalEnd, 300);
                }
                if (inLooseSensitiveSleep) {
                    analyzeRange(sensitiveWindowStart, sensitivePeriodEnd, sampleTime, true, sleepConfig, calculatedSensitivity, activeInterval);
                    inLooseSensitiveSleep = false;
                }
                if (inMediumrangeSensitiveSleep) {
                    analyzeRange(mediumWindowStart, mediumPeriodEnd, sampleTime, false, sleepConfig, calculatedSensitivity, activeInterval);
                    inMediumrangeSensitiveSleep = false;
                }
            } else if (sampleValue > sleepConfig.sensitivity.level && sampleValue <= sleepConfig.sensitivity.lowerBound) {
                if (inSensitiveSleep) {
                    inSensitiveSleep = false;
                    fillRange(looseWindowStart, looseSleepIntervalEnd, 300);
                }
                if (inLooseSensitiveSleep) {
                    analyzeRange(sensitiveWindowStart, sensitivePeriodEnd, sampleTime, true, sleepConfig, calculatedSensitivity, activeInterval);
                    inLooseSensitiveSleep = false;
                }
                if (!inMediumrangeSensitiveSleep) {
                    inMediumrangeSensitiveSleep = true;
                    mediumWindowStart = sampleTime;
                }
                mediumPeriodEnd = sampleTime;
            } else if (sampleValue <= sleepConfig.sensitivity.level) {
                if (inSensitiveSleep) {
                    inSensitiveSleep = false;
                    fillRange(looseWindowStart, looseSleepIntervalEnd, 300);
                }
                if (inMediumrangeSensitiveSleep) {
                    analyzeRange(mediumWindowStart, mediumPeriodEnd, sampleTime, false, sleepConfig, calculatedSensitivity, activeInterval);
                    inMediumrangeSensitiveSleep = false;
                }
                if (!inLooseSensitiveSleep) {
                    inLooseSensitiveSleep = true;
                    sensitiveWindowStart = sampleTime;
                }
                sensitivePeriodEnd = sampleTime;
            }
        }
        // The group still open after the last sample is closed with that sample's time as its end;
        // with no samples nothing is written.
        if (sampleEntry2 != null) {
            long sampleTime = ((Long) sampleEntry2.getKey()).longValue();
            if (inSensitiveSleep) {
                fillRange(looseWindowStart, sampleTime, 300);
            } else if (inMediumrangeSensitiveSleep) {
                analyzeRange(mediumWindowStart, sampleTime, sampleTime, false, sleepConfig, calculatedSensitivity, activeInterval);
            } else if (inLooseSensitiveSleep) {
                analyzeRange(sensitiveWindowStart, sampleTime, sampleTime, true, sleepConfig, calculatedSensitivity, activeInterval);
            }
        }
    }

    /**
     * Rebuilds stats from JSON written by toJson, returning null for a null string or when Gson
     * yields no object. Scalars come back through the same field pairs that toJson writes, so a
     * round trip restores them. strideLengthWalk and strideLengthRun have no place in SessionData
     * and are not restored.
     */
    public static SessionStats fromJson(String jsonExportActivity) {
        if (jsonExportActivity == null) {
            return null;
        }
        Gson gson = new Gson();
        SessionData data = gson.fromJson(jsonExportActivity, SessionData.class);
        if (data == null) {
            return null;
        }
        SessionStats result = new SessionStats();
        result.goalMillis = data.goalMs;
        result.dayStart = data.dayStart;
        result.dayEnd = data.dayEnd;
        result.deepSleepTime = data.timeDeepSleep;
        result.lightSleepTime = data.timeLightSleep;
        result.standingTime = data.timeSleepDeep;
        result.activeTime = data.timeAwake;
        result.sessionTime = data.timeSleepLight;
        result.sleepMovementTime = data.sessionInitMs;
        result.sleepInterruptionCount = data.sessionInitCount;
        result.unknownTime = data.timeUnknown;
        result.stepSessionTime = data.timePaused;
        result.calories = data.caloriesTotal;
        result.caloriesBasal = data.caloriesBurned;
        result.weight = data.weight;
        result.bmi = data.bodyMassIndex;
        result.caloriesIntake = data.caloriesInput;
        result.hydrationIntake = data.hydrationInput;
        result.runTime = data.normalRestTime;
        result.runSteps = data.normalRestSpan;
        result.walkTime = data.walkingRestTime;
        result.walkSteps = data.walkingRestSpan;
        result.otherSteps = data.otherRestSpan;
        result.walkCaloriesPerStep = data.paceSpeed;
        result.runCaloriesPerStep = data.paceSpeedRatio;
        result.sessionTotals = data.sessionTargets;

        result.startTime = data.sessionMaxMs;
        result.sleepEnd = data.sessionSleepMs;
        result.sleepStart = data.sessionFinalMs;

        // Each series arrives as parallel arrays: a values array shorter than its times array
        // throws ArrayIndexOutOfBoundsException, and a repeated timestamp keeps the later value.
        if (data.averageSpeedTimes != null) {
            for (int i = 0; i < data.averageSpeedTimes.length; i++) {
                result.levels.put(Long.valueOf(data.averageSpeedTimes[i]), Integer.valueOf(data.averageSpeedValues[i]));
            }
        }
        if (data.airTimes != null) {
            for (int i = 0; i < data.airTimes.length; i++) {
                result.samples.put(Long.valueOf(data.airTimes[i]), Integer.valueOf(data.airValues[i]));
            }
        }
        if (data.totalAverageSpeedTimes != null) {
            for (int i = 0; i < data.totalAverageSpeedTimes.length; i++) {
                result.tracks.put(Long.valueOf(data.totalAverageSpeedTimes[i]), Integer.valueOf(data.totalAverageSpeedValues[i]));
            }
        }
        if (data.heartRateTimes != null) {
            for (int i = 0; i < data.heartRateTimes.length; i++) {
                result.heartRates.put(Long.valueOf(data.heartRateTimes[i]), Integer.valueOf(data.heartRateValues[i]));
            }
        }
        if (data.speedTimes != null) {
            for (int i = 0; i < data.speedTimes.length; i++) {
                result.steps.put(Long.valueOf(data.speedTimes[i]), Integer.valueOf(data.speedValues[i]));
                // totalSteps is not stored in SessionData and is rebuilt here by adding every
                // value, including values whose repeated timestamp was overwritten in steps.
                result.totalSteps += data.speedValues[i];
            }
        }
        if (data.glucoseTimes != null) {
            for (int i = 0; i < data.glucoseTimes.length; i++) {
                result.glucose.put(Long.valueOf(data.glucoseTimes[i]), Double.valueOf(data.glucoseValues[i]));
            }
        }

        if (data.sleepSnoreTimes != null) {
            for (int i = 0; i < data.sleepSnoreTimes.length; i++) {
                result.snores.put(Long.valueOf(data.sleepSnoreTimes[i]), Integer.valueOf(data.sleepSnoreValues[i]));
            }
        }

        if (data.temperatureTimes != null) {
            for (int i = 0; i < data.temperatureTimes.length; i++) {
                result.temperatures.put(Long.valueOf(data.temperatureTimes[i]), Double.valueOf(data.temperatureValues[i]));
            }
        }

        if (data.bloodPressureSysTimes != null) {
            for (int i = 0; i < data.bloodPressureSysTimes.length; i++) {
                result.bloodPressureSys.put(Long.valueOf(data.bloodPressureSysTimes[i]), Double.valueOf(data.bloodPressureSysValues[i]));
            }
        }

        if (data.bloodPressureDiaTimes != null) {
            for (int i = 0; i < data.bloodPressureDiaTimes.length; i++) {
                result.bloodPressureDia.put(Long.valueOf(data.bloodPressureDiaTimes[i]), Double.valueOf(data.bloodPressureDiaValues[i]));
            }
        }

        return result;
    }

    /**
     * Copies the summary scalars into a SessionData and flattens each TreeMap into parallel times
     * and values arrays in ascending key order before Gson serializes the object; empty maps give
     * empty arrays rather than null, so fromJson's loops simply run zero times.
     */
    public final String toJson() {
        SessionData result = new SessionData();
        result.goalMs = this.goalMillis;
        result.dayStart = this.dayStart;
        result.dayEnd = this.dayEnd;
        result.timeDeepSleep = this.deepSleepTime;
        result.timeLightSleep = this.lightSleepTime;
        result.timeSleepDeep = this.standingTime;
        result.timeAwake = this.activeTime;
        result.timeSleepLight = this.sessionTime;
        result.sessionInitMs = this.sleepMovementTime;
        result.sessionInitCount = this.sleepInterruptionCount;
        result.timeUnknown = this.unknownTime;
        result.timePaused = this.stepSessionTime;
        result.caloriesTotal = this.calories;
        result.caloriesBurned = this.caloriesBasal;
        result.weight = this.weight;
        result.bodyMassIndex = this.bmi;
        result.caloriesInput = this.caloriesIntake;
        result.hydrationInput = this.hydrationIntake;
        result.normalRestTime = this.runTime;
        result.normalRestSpan = this.runSteps;
        result.walkingRestTime = this.walkTime;
        result.walkingRestSpan = this.walkSteps;
        result.otherRestSpan = this.otherSteps;
        result.paceSpeed = this.walkCaloriesPerStep;
        result.paceSpeedRatio = this.runCaloriesPerStep;
        result.sessionTargets = this.sessionTotals;

        result.sessionMaxMs = this.startTime;
        result.sessionSleepMs = this.sleepEnd;
        result.sessionFinalMs = this.sleepStart;

        result.averageSpeedTimes = new long[this.levels.size()];
        result.averageSpeedValues = new int[this.levels.size()];
        int i = 0;
        // i advances in the for update, so each index stays paired with its entry; every series
        // below repeats this pattern.
        for (Iterator iterator = this.levels.entrySet().iterator(); iterator.hasNext(); i++) {
            Map.Entry p = (Map.Entry) iterator.next();
            result.averageSpeedTimes[i] = ((Long) p.getKey()).longValue();
            result.averageSpeedValues[i] = ((Integer) p.getValue()).intValue();
        }

        result.totalAverageSpeedTimes = new long[this.tracks.size()];
        result.totalAverageSpeedValues = new int[this.tracks.size()];
        int i2 = 0;
        for (Iterator iterator2 = this.tracks.entrySet().iterator(); iterator2.hasNext(); i2++) {
            Map.Entry p2 = (Map.Entry) iterator2.next();
            result.totalAverageSpeedTimes[i2] = ((Long) p2.getKey()).longValue();
            result.totalAverageSpeedValues[i2] = ((Integer) p2.getValue()).intValue();
        }

        result.speedTimes = new long[this.steps.size()];
        result.speedValues = new int[this.steps.size()];
        int i3 = 0;
        for (Iterator iterator3 = this.steps.entrySet().iterator(); iterator3.hasNext(); i3++) {
            Map.Entry p3 = (Map.Entry) iterator3.next();
            result.speedTimes[i3] = ((Long) p3.getKey()).longValue();
            result.speedValues[i3] = ((Integer) p3.getValue()).intValue();
        }

        result.airTimes = new long[this.samples.size()];
        result.airValues = new int[this.samples.size()];
        int i4 = 0;
        for (Iterator iterator4 = this.samples.entrySet().iterator(); iterator4.hasNext(); i4++) {
            Map.Entry p4 = (Map.Entry) iterator4.next();
            result.airTimes[i4] = ((Long) p4.getKey()).longValue();
            result.airValues[i4] = ((Integer) p4.getValue()).intValue();
        }

        result.heartRateTimes = new long[this.heartRates.size()];
        result.heartRateValues = new int[this.heartRates.size()];
        int i5 = 0;
        for (Iterator iterator5 = this.heartRates.entrySet().iterator(); iterator5.hasNext(); i5++) {
            Map.Entry p5 = (Map.Entry) iterator5.next();
            result.heartRateTimes[i5] = ((Long) p5.getKey()).longValue();
            result.heartRateValues[i5] = ((Integer) p5.getValue()).intValue();
        }

        result.glucoseTimes = new long[this.glucose.size()];
        result.glucoseValues = new double[this.glucose.size()];
        int i5a = 0;
        for (Iterator iterator5a = this.glucose.entrySet().iterator(); iterator5a.hasNext(); i5a++) {
            Map.Entry p5a = (Map.Entry) iterator5a.next();
            result.glucoseTimes[i5a] = ((Long) p5a.getKey()).longValue();
            result.glucoseValues[i5a] = ((Double) p5a.getValue()).doubleValue();
        }

        result.sleepSnoreTimes = new long[this.snores.size()];
        result.sleepSnoreValues = new int[this.snores.size()];
        int i5b = 0;
        for (Iterator iterator5b = this.snores.entrySet().iterator(); iterator5b.hasNext(); i5b++) {
            Map.Entry p5b = (Map.Entry) iterator5b.next();
            result.sleepSnoreTimes[i5b] = ((Long) p5b.getKey()).longValue();
            result.sleepSnoreValues[i5b] = ((Integer) p5b.getValue()).intValue();
        }

        result.temperatureTimes = new long[this.temperatures.size()];
        result.temperatureValues = new double[this.temperatures.size()];
        int i5c = 0;
        for (Iterator iterator5c = this.temperatures.entrySet().iterator(); iterator5c.hasNext(); i5c++) {
            Map.Entry p5c = (Map.Entry) iterator5c.next();
            result.temperatureTimes[i5c] = ((Long) p5c.getKey()).longValue();
            result.temperatureValues[i5c] = ((Double) p5c.getValue()).doubleValue();
        }

        result.bloodPressureSysTimes = new long[this.bloodPressureSys.size()];
        result.bloodPressureSysValues = new double[this.bloodPressureSys.size()];
        int i5d = 0;
        for (Iterator iterator5d = this.bloodPressureSys.entrySet().iterator(); iterator5d.hasNext(); i5d++) {
            Map.Entry p5d = (Map.Entry) iterator5d.next();
            result.bloodPressureSysTimes[i5d] = ((Long) p5d.getKey()).longValue();
            result.bloodPressureSysValues[i5d] = ((Double) p5d.getValue()).doubleValue();
        }

        result.bloodPressureDiaTimes = new long[this.bloodPressureDia.size()];
        result.bloodPressureDiaValues = new double[this.bloodPressureDia.size()];
        int i5e = 0;
        for (Iterator iterator5e = this.bloodPressureDia.entrySet().iterator(); iterator5e.hasNext(); i5e++) {
            Map.Entry p5e = (Map.Entry) iterator5e.next();
            result.bloodPressureDiaTimes[i5e] = ((Long) p5e.getKey()).longValue();
            result.bloodPressureDiaValues[i5e] = ((Double) p5e.getValue()).doubleValue();
        }

        Gson gson = new Gson();
        return gson.toJson(result);
    }

    /**
     * Sums steps per local calendar day: each timestamp is truncated to midnight in the default
     * time zone, and its value is added to that day's total. Example: 100 steps at 09:00 and 50 at
     * 18:00 on one day give a single entry at that day's midnight holding 150.
     */
    public final TreeMap<Long, Integer> groupByDay() {
        TreeMap results = new TreeMap();
        Calendar useCalendar = Calendar.getInstance();
        for (Iterator iterator = this.steps.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry p = (Map.Entry) iterator.next();
            long baseTime = ((Long) p.getKey()).longValue();
            long sweepTime = org.apache.commons.lang3.time.DateUtils.truncate(new Date(baseTime), Calendar.DATE).getTime();

            Integer currentDaySum = (Integer) results.get(Long.valueOf(sweepTime));
            int newDaySum = ((Integer) p.getValue()).intValue() + (currentDaySum != null ? currentDaySum.intValue() : 0);
            results.put(Long.valueOf(sweepTime), Integer.valueOf(newDaySum));
        }
        return results;
    }

    /**
     * Maps each hour start to the median heart rate of its readings, truncated to int. Readings of
     * 25 or less are dropped, yet an hour holding only such readings still gets an entry, where
     * the empty median (NaN) casts to 0.
     */
    public final TreeMap<Long, Integer> averageByHour() {
        TreeMap<Long, DescriptiveStatistics> hourlyStats = new TreeMap<Long, DescriptiveStatistics>();
        Calendar useCalendar = Calendar.getInstance();
        for (Iterator iterator = this.heartRates.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry p = (Map.Entry) iterator.next();
            long baseTime = ((Long) p.getKey()).longValue();
            int intValue = ((Integer) p.getValue()).intValue();
            // Clears milliseconds, seconds and minutes (Calendar fields 14, 13 and 12) in the
            // default calendar; each loop runs its set once, which leaves the start of the local
            // hour.
            for (useCalendar.setTimeInMillis(baseTime); useCalendar.get(Calendar.MILLISECOND) != 0; ) {
                useCalendar.set(14, 0);
            }
            for (; useCalendar.get(Calendar.SECOND) != 0; ) {
                useCalendar.set(13, 0);
            }
            for (; useCalendar.get(Calendar.MINUTE) != 0; ) {
                useCalendar.set(12, 0);
            }
            long currentHourStart = useCalendar.getTimeInMillis();
            DescriptiveStatistics currentStats = hourlyStats.get(currentHourStart);
            if (currentStats == null) {
                currentStats = new DescriptiveStatistics();
            }
            // Heart rates of 25 or less are not counted
            if (intValue > 25) {
                currentStats.addValue((double) intValue);
            }
            hourlyStats.put(currentHourStart, currentStats);
        }
        TreeMap<Long, Integer> results = new TreeMap<Long, Integer>();
        for (Map.Entry<Long, DescriptiveStatistics> entry : hourlyStats.entrySet()) {
            results.put(entry.getKey(), ((int) entry.getValue().getPercentile(50.0)));
        }
        return results;
    }

    /**
     * Formats total sleep (light plus deep) followed by its signed difference from the profile's
     * sleepDayTarget in parentheses; DEFAULT_SLEEP_DAY_TARGET is used when the target is not
     * positive.
     */
    public final String formatSpan(PersonalProfile userInfo) {
        long runDiff;
        String runLabel;
        long sleepTime = this.lightSleepTime + this.deepSleepTime;
        long expectedSleepTime = userInfo.sleepDayTarget > 0 ? userInfo.sleepDayTarget : PersonalProfile.DEFAULT_SLEEP_DAY_TARGET;
        long diff = sleepTime - expectedSleepTime;
        // A difference of zero takes the '-' sign; 7.5 hours of sleep against an 8-hour target
        // gives '-' with 30 minutes.
        if (diff > 0) {
            long runDiff2 = diff;
            runLabel = "+";
            runDiff = runDiff2;
        } else {
            long runDiff3 = -diff;
            runLabel = "-";
            runDiff = runDiff3;
        }
        return TimeFormat.formatHoursMinutes(sleepTime, false, true) + " (" + runLabel + TimeFormat.formatHoursMinutes(runDiff, false, true) + ")";
    }

    /**
     * Sets sleepStart and sleepEnd from levels entries inside [rangeStart, rangeEnd]. Runs of
     * level 50 or 100 longer than one second become intervals, the longest is chosen (the first
     * one on a tie), and neighbouring intervals are joined to it outward while each gap stays
     * under an hour. With one level entry or fewer, or no qualifying interval, both fields keep
     * their values.
     */
    public final void selectMainInterval(long rangeStart, long rangeEnd) {
        if (this.levels.size() <= 1) {
            return;
        }
        TreeMap levels = this.levels;
        List intervals = new ArrayList();
        Map.Entry<Long, Integer> lastSegment = null;
        Integer currLevel = null;
        long currSegmentStart = 0L;
        for (Iterator valIter = levels.entrySet().iterator(); valIter.hasNext(); ) {
            Map.Entry<Long, Integer> segment = (Map.Entry) valIter.next();
            lastSegment = segment;
            long currTime = segment.getKey().longValue();
            if (currTime >= rangeStart && currTime <= rangeEnd) {
                int currVal = segment.getValue().intValue();
                // 50 is folded into 100, so deep and light stretches count as one level; the 0
                // markers written at zone changes still split them into separate intervals, which
                // the one-hour join reconnects.
                if (currVal == 50) {
                    currVal = 100;
                }
                if (currLevel == null) {
                    currLevel = Integer.valueOf(currVal);
                    currSegmentStart = currTime;
                } else if (currLevel.intValue() != currVal) {
                    // A run closes at the next different value; only runs of 100 (50 included)
                    // longer than 1,000 ms are kept.
                    if (currLevel.intValue() == 50 || currLevel.intValue() == 100) {
                        long duration = currTime - currSegmentStart;
                        if (duration > 1000) {
                            intervals.add(new Interval(currSegmentStart, duration));
                        }
                    }
                    currLevel = Integer.valueOf(currVal);
                    currSegmentStart = currTime;
                }
            }
        }
        // lastSegment is the map's final entry, which may lie after rangeEnd, so a 100 run still
        // open at the end is measured to that final timestamp.
        Long lastTimestamp = lastSegment.getKey().longValue();
        long lastDuration = lastTimestamp - currSegmentStart;
        if (lastDuration > 0 && currLevel != null) {
            if (currLevel.intValue() == 50 || currLevel.intValue() == 100) {
                if (lastDuration > 1000) {
                    intervals.add(new Interval(currSegmentStart, lastDuration));
                }
            }
        }
        if (!intervals.isEmpty()) {
            Interval maxInterval = null;
            int maxIntervalIdx = 0;
            int i = 0;
            for (Iterator<Interval> interIter = intervals.iterator(); interIter.hasNext(); i++) {
                Interval currValue = interIter.next();
                // The strict comparison keeps the earliest of equally long intervals.
                if (maxInterval == null || currValue.duration > maxInterval.duration) {
                    maxInterval = currValue;
                    maxIntervalIdx = i;
                }
            }

            // Join neighbouring intervals closer than an hour to the longest one
            this.sleepEnd = ((Interval) intervals.get(maxIntervalIdx)).getEnd();
            for (int nextIdx = maxIntervalIdx + 1; nextIdx < intervals.size(); nextIdx++) {
                Interval nextValue = (Interval) intervals.get(nextIdx);
                // Example: intervals 22:00-02:00, 02:30-06:00 and 08:00-08:20 pick the first; the
                // 30-minute gap extends sleepEnd to 06:00, and the 2-hour gap leaves it there,
                // giving 22:00 to 06:00. Intervals are in time order, so once a gap reaches an
                // hour, later ones cannot join.
                if (nextValue.start - this.sleepEnd < 3600000L) {
                    this.sleepEnd = nextValue.getEnd();
                }
            }

            this.sleepStart = ((Interval) intervals.get(maxIntervalIdx)).start;
            for (int prevIdx = maxIntervalIdx - 1; prevIdx >= 0; prevIdx--) {
                Interval prevValue = (Interval) intervals.get(prevIdx);
                if (this.sleepStart - prevValue.getEnd() < 3600000L) {
                    this.sleepStart = prevValue.start;
                }
            }
        }
    }

    /**
     * Resets the five totals, then adds the length of each levels segment to one of them by its
     * value. 50 goes to deepSleepTime and 100 to lightSleepTime, clipped to [start, end]. 150 or
     * 200 go to standingTime and 300 to activeTime, clipped to [sessionStart, sessionEnd]. Other
     * values, such as 0 and -1, add nothing, so unknownTime stays 0. A segment runs from its first
     * entry to the next entry with a different value, so the final entry adds nothing.
     */
    public final void computeZoneTimes(long sessionStart, long sessionEnd, long start, long end) {
        this.deepSleepTime = 0;
        this.lightSleepTime = 0;
        this.standingTime = 0;
        this.activeTime = 0;
        this.unknownTime = 0;
        if (this.levels.size() > 1) {
            Map.Entry p = null;
            Integer currLevel = null;
            long currSegmentStart = 0L;
            for (Iterator iterator = this.levels.entrySet().iterator(); iterator.hasNext(); ) {
                p = (Map.Entry) iterator.next();
                long currTime = ((Long) p.getKey()).longValue();
                int currVal = ((Integer) p.getValue()).intValue();
                if (currLevel == null) {
                    currLevel = currVal;
                    currSegmentStart = currTime;
                } else if (currLevel.intValue() != currVal) {
                    // Example: a 100 segment from 23:00 to 01:00 with start at 23:30 adds 1.5
                    // hours; a segment entirely outside its window adds 0 through the max with 0.
                    if (currLevel.intValue() != 0) {
                        int i = currLevel;
                        if (i != 50) {
                            if (i != 100) {
                                if (i != 150 && i != 200) {
                                    if (i == 300) {
                                        long durationStart = Math.max(currSegmentStart, sessionStart);
                                        long durationEnd = Math.min(currTime, sessionEnd);
                                        long duration = Math.max(0, durationEnd - durationStart);
                                        this.activeTime += duration;
                                    }
                                } else {
                                    long durationStart2 = Math.max(currSegmentStart, sessionStart);
                                    long durationEnd2 = Math.min(currTime, sessionEnd);
                                    long duration2 = Math.max(0, durationEnd2 - durationStart2);
                                    this.standingTime += duration2;
                                }
                            } else {
                                long durationStart3 = Math.max(currSegmentStart, start);
                                long durationEnd3 = Math.min(currTime, end);
                                long duration3 = Math.max(0, durationEnd3 - durationStart3);
                                this.lightSleepTime += duration3;
                            }
                        } else {
                            long durationStart4 = Math.max(currSegmentStart, start);
                            long durationEnd4 = Math.min(currTime, end);
                            long duration4 = Math.max(0, durationEnd4 - durationStart4);
                            this.deepSleepTime += duration4;
                        }
                    }
                    currLevel = currVal;
                    currSegmentStart = currTime;
                }
            }
        }
        // When sleepEnabled is set, the sleep totals are replaced by a fixed split of sleepEnd -
        // sleepStart: 8 hours gives 5.6 hours light and 2.4 hours deep.
        if (this.sleepEnabled) {
            long durationEnd5 = this.sleepEnd - this.sleepStart;
            this.lightSleepTime = (long) (((double) durationEnd5) * 0.7D);
            this.deepSleepTime = (long) (((double) durationEnd5) * 0.3D);
        }
    }

    /**
     * Counts interruptions inside [sleepStart, sleepEnd]: each segment of a level above 100 that
     * ends at a change of value inside the span adds 1 to sleepInterruptionCount and its length to
     * sleepMovementTime. Nothing is reset or counted unless levels has more than one entry and
     * both bounds are positive.
     */
    public final void computeRestStats() {
        if (this.levels.size() > 1 && this.sleepStart > 0 && this.sleepEnd > 0) {
            this.sleepMovementTime = 0;
            this.sleepInterruptionCount = 0;
            Long segmentStart = null;
            boolean asleep = false;
            Map.Entry lastVal = null;
            for (Iterator iterator = this.levels.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry p = (Map.Entry) iterator.next();
                long currTime = ((Long) p.getKey()).longValue();
                if (currTime >= this.sleepStart && currTime <= this.sleepEnd) {
                    int currLevel = ((Integer) p.getValue()).intValue();
                    if (lastVal == null || currLevel != ((Integer) lastVal.getValue()).intValue()) {
                        // A segment closes at the first entry whose value differs: a level-200
                        // segment at 01:00 followed by a 0 marker at 01:04:59.999 adds 299,999 ms.
                        // A segment still open at sleepEnd is not counted.
                        if (segmentStart != null) {
                            long segmentDuration = currTime - segmentStart.longValue();
                            // Only segments above level 100 count as interruptions
                            if (!asleep) {
                                this.sleepInterruptionCount++;
                                this.sleepMovementTime += segmentDuration;
                            }
                            segmentStart = null;
                        }
                        // 50 and 100 open a sleep segment that closes without counting; values
                        // above 100 open a counted segment; 0 and other values below 100 open
                        // none.
                        if (currLevel == 50) {
                            segmentStart = Long.valueOf(currTime);
                            asleep = true;
                        } else if (currLevel != 100) {
                            if (currLevel > 100) {
                                segmentStart = Long.valueOf(currTime);
                                asleep = false;
                            }
                        } else {
                            segmentStart = Long.valueOf(currTime);
                            asleep = true;
                        }
                    }
                    lastVal = p;
                }
            }
        }
    }

    /**
     * Formats deepSleepTime as a whole percentage of light plus deep sleep plus sleepMovementTime,
     * using integer division; 2 hours deep, 5 hours light and 1 hour of movement give 25%. When
     * that sum is not positive, the general_dashes string resource is returned.
     */
    public final String formatEfficiency() {
        long timeTotal = this.lightSleepTime + this.deepSleepTime;
        String efficiencyString = null;
        if (timeTotal + this.sleepMovementTime > 0) {
            long percentEfficiency = (100 * this.deepSleepTime) / (this.lightSleepTime + this.deepSleepTime + this.sleepMovementTime);
            efficiencyString = TextFormat.formatWithUnitSymbol((int) percentEfficiency, "%");
        } else {
            efficiencyString = ApplicationHolder.application.getString(R.string.general_dashes);
        }
        return efficiencyString;
    }

    /**
     * A span from start lasting duration ms; analyzeRange records accepted ranges with it, and
     * selectMainInterval compares durations and joins spans by getEnd.
     */
    final class Interval {
        final long duration;
        final long start;

        private Interval(long start, long duration) {
            this.start = start;
            this.duration = duration;
        }

        public final long getEnd() {
            return this.start + this.duration;
        }

        @Override
        public final String toString() {
            return "TP [" + this.start + "," + this.duration + "]";
        }
    }

    /**
     * Mutable holder shared by the analyzeRange calls of one analyze call, so each range sees the
     * interval last accepted before it; current is null until the first acceptance.
     */
    final class IntervalHolder {
        public Interval current;
    }

    /**
     * JSON shape used by toJson and fromJson: each series is a times array (keys ending in Vm) and
     * a values array (keys ending in Vd) of equal length, and the scalars carry the summary fields
     * under short keys.
     */
    class SessionData {
        @SerializedName("bmi")
        public double bodyMassIndex;
        @SerializedName("aSVm")
        public long[] averageSpeedTimes;
        @SerializedName("aSVd")
        public int[] averageSpeedValues;
        @SerializedName("blPDVm")
        public long[] bloodPressureDiaTimes;
        @SerializedName("blPDVd")
        public double[] bloodPressureDiaValues;
        @SerializedName("blPSVm")
        public long[] bloodPressureSysTimes;
        @SerializedName("blPSVd")
        public double[] bloodPressureSysValues;
        @SerializedName("tCaB")
        public double caloriesBurned;
        @SerializedName("tCa")
        public double caloriesTotal;
        @SerializedName("caIn")
        public double caloriesInput;
        @SerializedName("dE")
        public long dayEnd;
        @SerializedName("dS")
        public long dayStart;
        @SerializedName("gluVm")
        public long[] glucoseTimes;
        @SerializedName("gluVd")
        public double[] glucoseValues;
        @SerializedName("hyIn")
        public double hydrationInput;
        @SerializedName("hrVm")
        public long[] heartRateTimes;
        @SerializedName("hrVd")
        public int[] heartRateValues;
        @SerializedName("gM")
        public long goalMs;
        @SerializedName("aiVm")
        public long[] airTimes;
        @SerializedName("aiVd")
        public int[] airValues;
        @SerializedName("sAT")
        public Map<SessionType, ActivityEntry> sessionTargets = new HashMap<>();
        @SerializedName("sIC")
        public int sessionInitCount;
        @SerializedName("sIM")
        public long sessionInitMs;
        @SerializedName("sFM")
        public long sessionFinalMs;
        @SerializedName("sSM")
        public long sessionSleepMs;
        @SerializedName("sMM")
        public long sessionMaxMs;
        @SerializedName("slsnVm")
        public long[] sleepSnoreTimes;
        @SerializedName("slsnVd")
        public int[] sleepSnoreValues;
        @SerializedName("pS")
        public double paceSpeed;
        @SerializedName("pSR")
        public double paceSpeedRatio;
        @SerializedName("tAc")
        public long timeAwake;
        @SerializedName("tDSl")
        public long timeDeepSleep;
        @SerializedName("tLSl")
        public long timeLightSleep;
        @SerializedName("tPS")
        public long timePaused;
        @SerializedName("sVm")
        public long[] speedTimes;
        @SerializedName("sVd")
        public int[] speedValues;
        @SerializedName("tSd")
        public long timeSleepDeep;
        @SerializedName("tSe")
        public long timeSleepLight;
        @SerializedName("tUn")
        public long timeUnknown;
        @SerializedName("tASVm")
        public long[] totalAverageSpeedTimes;
        @SerializedName("tASVd")
        public int[] totalAverageSpeedValues;
        @SerializedName("temVm")
        public long[] temperatureTimes;
        @SerializedName("temVd")
        public double[] temperatureValues;
        @SerializedName("we")
        public double weight;
        @SerializedName("gNOOS")
        protected long otherRestSpan;
        @SerializedName("gNORT")
        public long normalRestTime;
        @SerializedName("gNORS")
        public long normalRestSpan;
        @SerializedName("gNOWT")
        public long walkingRestTime;
        @SerializedName("gNOWS")
        public long walkingRestSpan;

        private SessionData() {
        }
    }
}
