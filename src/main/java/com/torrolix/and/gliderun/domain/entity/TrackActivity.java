/*
 * Stores one recorded or imported activity as a row of the TrackActivity table through ORMLite,
 * with its timing, sync markers for several services, target settings and many precomputed
 * statistics. setSessionStats fills the statistics in two stages: first it copies totals and
 * extremes from a SessionMetrics aggregate, then it walks the lazily loaded segments and their
 * points and feeds time-weighted samples into Commons Math DescriptiveStatistics for averages,
 * medians and extremes. Each sync target uses an id plus a date; a date of one millisecond after
 * the epoch marks a failed sync, and resetSync rewinds any set date to DataAccess.EPOCH_DATE.
 * isTrackSegmentOpen and iteration over the foreign collections query the database, so they need
 * the DataAccess singleton and an open connection.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.TimeFormat;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

@DatabaseTable(tableName = "TrackActivity")
public class TrackActivity implements GliderunSynchronizable, Track {
    private static final String TAG = "o";
    public static final String DATA_CREATOR_IMPORT = "import";
    public static final String DATA_CREATOR_USER = "user";
    public static final String TABLE = "TrackActivity";
    /**
     * Divisor that turns a point's timeDelta into a count of equal-weight samples in
     * setSessionStats, so longer points count more in every average and median.
     */
    public static final long STATISTIC_SAMPLE_SIZE = 500;
    /**
     * The Java fields for crank cadence average and max are named statCrankCadence..., but their
     * columns keep these names, so queries must use the constants and not the field names.
     */
    private static final String FIELD_STAT_CRANK_CADENCE_AVERAGE = "statCadenceAverage";
    private static final String FIELD_STAT_CRANK_CADENCE_MAX = "statCadenceMax";
    public static final String FIELD_DATA_CREATOR = "dataCreator";
    public static final String FIELD_TRACK_PERIODS = "trackSegments";
    public static final String FIELD_EQUIPMENT = "equipmentId";
    public static final String FIELD_PERSONAL_PROFILE = "personalProfileId";
    public static final String FIELD_TRACK_ACTIVITY_TYPE = "trackActivityType";
    public static final String FIELD_TRACK_WAYPOINTS = "trackWayPoints";
    public static final String FIELD_DATA_PROVIDER = "dataProvider";
    public static final String FIELD_DATA_PROVIDER_URL = "dataProviderUrl";
    public static final String FIELD_DATA_PROVIDER_HASH = "dataProviderHash";
    public static final String FIELD_STAT_CALORIES = "statCalories";
    public static final String FIELD_STAT_CRANK_REVOLUTION_TOTAL = "statCrankRevolutionTotal";
    public static final String FIELD_STAT_DISTANCE = "statDistance";
    public static final String FIELD_STAT_DISTANCE_LOCATION = "statDistanceLocation";
    public static final String FIELD_STAT_HEART_RATE_HARD_MILLIS = "statHeartRateHardMillis";
    public static final String FIELD_STAT_HEART_RATE_LIGHT_MILLIS = "statHeartRateLightMillis";
    public static final String FIELD_STAT_HEART_RATE_MODERATE_MILLIS = "statHeartRateModerateMillis";
    public static final String FIELD_STAT_HEART_RATE_VERY_LIGHT_MILLIS = "statHeartRateVeryLightMillis";
    public static final String FIELD_STAT_HEART_RATE_REST_MILLIS = "statHeartRateRestMillis";
    public static final String FIELD_STAT_HEART_RATE_MAX_MILLIS = "statHeartRateMaxMillis";
    public static final String FIELD_STAT_PEDOMETER_CADENCE_MEDIAN = "statPedometerCadenceMedian";
    public static final String FIELD_STAT_PEDOMETER_GROUND_CONTACT_TIME_AVERAGE = "statPedometerGroundContactTimeAverage";
    public static final String FIELD_STAT_PEDOMETER_GROUND_CONTACT_TIME_MAX = "statPedometerGroundContactTimeMax";
    public static final String FIELD_STAT_PEDOMETER_GROUND_CONTACT_TIME_MEDIAN = "statPedometerGroundContactTimeMedian";
    public static final String FIELD_STAT_PEDOMETER_VERTICAL_OSCILLATION_AVERAGE = "statPedometerVerticalOscillationAverage";
    public static final String FIELD_STAT_PEDOMETER_VERTICAL_OSCILLATION_MEDIAN = "statPedometerVerticalOscillationMedian";
    public static final String FIELD_STAT_PEDOMETER_VERTICAL_OSCILLATION_MAX = "statPedometerVerticalOscillationMax";
    public static final String FIELD_STAT_HEART_RATE_AVERAGE = "statHeartRateAverage";
    public static final String FIELD_STAT_HEART_RATE_MAX = "statHeartRateMax";
    /**
     * Spelled with a lowercase h, matching the columnName on statHeartRateMedian; the two must
     * change together or queries will miss the column.
     */
    public static final String FIELD_STAT_HEART_RATE_MEDIAN = "statheartRateMedian";
    public static final String FIELD_STAT_HEART_RATE_MIN = "statHeartRateMin";
    public static final String FIELD_STAT_CRANK_CADENCE_MEDIAN = "statCrankCadenceMedian";
    public static final String FIELD_STAT_PEDOMETER_STRIDE = "statPedometerStride";
    public static final String FIELD_STAT_PEDOMETER_TOTAL = "statPedometerTotal";
    public static final String FIELD_STAT_POWER_AVERAGE = "statPowerAverage";
    public static final String FIELD_STAT_POWER_MAX = "statPowerMax";
    public static final String FIELD_STAT_POWER_MEDIAN = "statPowerMedian";
    public static final String FIELD_STAT_TIME_TOTAL = "statTimeTotal";
    public static final String FIELD_STAT_WHEEL_CADENCE_AVERAGE = "statWheelCadenceAverage";
    public static final String FIELD_STAT_WHEEL_CADENCE_MAX = "statWheelCadenceMax";
    public static final String FIELD_STAT_WHEEL_CADENCE_MEDIAN = "statWheelCadenceMedian";
    public static final String FIELD_STAT_WHEEL_REVOLUTION_TOTAL = "statWheelRevolutionTotal";
    /**
     * The column is named statWheelSize but backs the statWheelPerimeter field.
     */
    public static final String FIELD_STAT_WHEEL_PERIMETER = "statWheelSize";

    /**
     * Returned by getBusinessVersion for the sync interface; it is separate from lastModified,
     * which ORMLite manages.
     */
    @DatabaseField(columnName = "businessVersion")
    public long businessVersion;
    @DatabaseField(columnName = "dataProviderHash")
    public String dataProviderHash;
    @DatabaseField(columnName = "dataProviderUrl")
    public String dataProviderUrl;
    @DatabaseField
    public String dataThumbnailUrl;
    @DatabaseField(columnName = "dateEnd")
    public Date dateEnd;
    @DatabaseField(columnName = "dateStart")
    public Date dateStart;
    @DatabaseField(columnName = "deleted")
    public boolean deleted;
    @DatabaseField(columnName = "description")
    public String description;
    /**
     * Stored as epoch milliseconds; together with googlefitSyncId it decides isGoogleFitSync, and
     * a value equal to new Date(1L) means the last sync failed.
     */
    @DatabaseField(columnName = "googlefitSyncDate", dataType = DataType.DATE_LONG)
    public Date googlefitSyncDate;
    @DatabaseField(columnName = "googlefitSyncId")
    public String googlefitSyncId;
    @DatabaseField(columnName = "fitnesssyncerSyncId")
    public String fitnesssyncerSyncId;
    @DatabaseField(columnName = "fitnesssyncerSyncDate", dataType = DataType.DATE_LONG)
    public Date fitnesssyncerSyncDate;
    @DatabaseField(columnName = "fitSyncId")
    public String fitSyncId;
    @DatabaseField(columnName = "fitSyncDate", dataType = DataType.DATE_LONG)
    public Date fitSyncDate;
    @DatabaseField(columnName = "gliderunSyncId")
    public String gliderunSyncId;
    @DatabaseField(columnName = "gliderunSyncDate", dataType = DataType.DATE_LONG)
    public Date gliderunSyncDate;
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    /**
     * version = true makes ORMLite bump this on each update and add it to the update's WHERE
     * clause, so saving a stale copy of the row updates nothing.
     */
    @DatabaseField(columnName = "lastModified", dataType = DataType.DATE_LONG, version = true)
    public Date lastModified;
    @DatabaseField(columnName = "manual")
    public boolean manual;
    @DatabaseField(columnName = "name")
    public String name;
    /**
     * Fields without columnName use the field name as the column name, so renaming the field
     * renames the column.
     */
    @DatabaseField
    public double statAltitudeCumulativeGain;
    @DatabaseField
    public double statAltitudeCumulativeLoss;
    @DatabaseField
    public double statAltitudeMax;
    /**
     * isStatAltitudeSet treats Double.MAX_VALUE here as "no altitude"; setSessionStats writes 0.0
     * instead when the metrics extreme was unset.
     */
    @DatabaseField
    public double statAltitudeMin;
    /**
     * Set to the time setSessionStats starts, so it records when the statistics were last
     * computed.
     */
    @DatabaseField
    public Date statCalculation;
    @DatabaseField(columnName = "statCalories")
    public long statCalories;
    @DatabaseField(columnName = "statCadenceAverage")
    public long statCrankCadenceAverage;
    @DatabaseField(columnName = "statCadenceMax")
    public long statCrankCadenceMax;
    @DatabaseField(columnName = "statCrankCadenceMedian")
    public int statCrankCadenceMedian;
    @DatabaseField(columnName = "statCrankRevolutionTotal")
    public long statCrankRevolutionTotal;
    @DatabaseField(columnName = "statDistance")
    public double statDistance;
    @DatabaseField(columnName = "statDistanceLocation")
    public double statDistanceLocation;
    @DatabaseField(columnName = "statGradeMax")
    public double statGradeMax;
    @DatabaseField(columnName = "statGradeMin")
    public double statGradeMin;
    @DatabaseField(columnName = "statHeartRateAverage")
    public long statHeartRateAverage;
    @DatabaseField(columnName = "statHeartRateHardMillis")
    public long statHeartRateHardMillis;
    @DatabaseField(columnName = "statHeartRateLightMillis")
    public long statHeartRateLightMillis;
    @DatabaseField(columnName = "statHeartRateMax")
    public long statHeartRateMax;
    @DatabaseField(columnName = "statHeartRateMaxMillis")
    public long statHeartRateMaxMillis;
    @DatabaseField(columnName = "statheartRateMedian")
    public long statHeartRateMedian;
    @DatabaseField(columnName = "statHeartRateMin")
    public long statHeartRateMin;
    @DatabaseField(columnName = "statHeartRateModerateMillis")
    public long statHeartRateModerateMillis;
    @DatabaseField(columnName = "statHeartRateRestMillis")
    public long statHeartRateRestMillis;
    @DatabaseField(columnName = "statHeartRateVeryLightMillis")
    public long statHeartRateVeryLightMillis;
    @DatabaseField
    public double statLatitudeMax;
    /**
     * isStatLatLongSet tests this field alone against Double.MAX_VALUE to decide whether a
     * position bounding box exists.
     */
    @DatabaseField
    public double statLatitudeMin;
    @DatabaseField
    public double statLongitudeMax;
    @DatabaseField
    public double statLongitudeMin;
    @DatabaseField
    public long statPedometerCadenceAverage;
    @DatabaseField
    public long statPedometerCadenceMax;
    @DatabaseField(columnName = "statPedometerCadenceMedian")
    public long statPedometerCadenceMedian;
    @DatabaseField(columnName = "statPedometerGroundContactTimeAverage")
    public long statPedometerGroundContactTimeAverage;
    @DatabaseField(columnName = "statPedometerGroundContactTimeMax")
    public long statPedometerGroundContactTimeMax;
    @DatabaseField(columnName = "statPedometerGroundContactTimeMedian")
    public long statPedometerGroundContactTimeMedian;
    @DatabaseField(columnName = "statPedometerStride")
    public double statPedometerStride;
    @DatabaseField(columnName = "statPedometerTotal")
    public long statPedometerTotal;
    @DatabaseField(columnName = "statPedometerVerticalOscillationAverage")
    public double statPedometerVerticalOscillationAverage;
    @DatabaseField(columnName = "statPedometerVerticalOscillationMax")
    public double statPedometerVerticalOscillationMax;
    @DatabaseField(columnName = "statPedometerVerticalOscillationMedian")
    public double statPedometerVerticalOscillationMedian;
    @DatabaseField(columnName = "statPowerAverage")
    public double statPowerAverage;
    @DatabaseField(columnName = "statPowerMax")
    public double statPowerMax;
    @DatabaseField(columnName = "statPowerMedian")
    public double statPowerMedian;
    @DatabaseField
    public double statSpeedAverage;
    @DatabaseField
    public double statSpeedAverageMoving;
    @DatabaseField
    public double statSpeedMax;
    @DatabaseField
    public long statTimeMoving;
    @DatabaseField(columnName = "statTimeTotal")
    public long statTimeTotal;
    @DatabaseField(columnName = "statWheelCadenceAverage")
    public int statWheelCadenceAverage;
    @DatabaseField(columnName = "statWheelCadenceMax")
    public int statWheelCadenceMax;
    @DatabaseField(columnName = "statWheelCadenceMedian")
    public int statWheelCadenceMedian;
    @DatabaseField(columnName = "statWheelSize")
    public double statWheelPerimeter;
    @DatabaseField(columnName = "statWheelRevolutionTotal")
    public long statWheelRevolutionTotal;
    /**
     * Loaded lazily and ordered by segment start; iterating it, as setSessionStats, toString and
     * isManual do, reads from the database each time.
     */
    @ForeignCollectionField(eager = false, columnName = "trackSegments", orderColumnName = "dateStart")
    public ForeignCollection<TrackSegment> trackPeriods;
    /**
     * Lazy like trackPeriods, ordered by the waypoint's date column.
     */
    @ForeignCollectionField(eager = false, columnName = "trackWayPoints", orderColumnName = "date")
    public ForeignCollection<TrackWayPoint> trackWayPoints;
    /**
     * foreignAutoRefresh makes ORMLite load the whole Equipment row when the activity is read, not
     * just its id; null means no equipment.
     */
    @DatabaseField(foreignAutoRefresh = true, columnName = FIELD_EQUIPMENT, foreign = true, canBeNull = true)
    public Equipment equipment;
    @DatabaseField(foreignAutoRefresh = true, columnName = FIELD_PERSONAL_PROFILE, foreign = true, canBeNull = true)
    public PersonalProfile userProfile;
    /**
     * Either DATA_CREATOR_USER, the constructor default, or DATA_CREATOR_IMPORT.
     */
    @DatabaseField(columnName = "dataCreator")
    public String dataCreator;
    /**
     * Decides isSession; defaults to TrackDataProvider.local.
     */
    @DatabaseField(columnName = "dataProvider")
    public TrackDataProvider dataProvider;
    @DatabaseField(columnName = "trackActivityType")
    public SessionType sessionType;
    @DatabaseField
    public SessionOriginType trackActivityOriginType;
    /**
     * Each target comes as a feedback type string, a feedback mode string and a target value; the
     * value fields sit below.
     */
    @DatabaseField
    protected String targetDistanceFeedbackType;
    @DatabaseField
    protected String targetDistanceFeedbackMode;
    @DatabaseField
    protected String targetTimeFeedbackType;
    @DatabaseField
    protected String targetTimeFeedbackMode;
    @DatabaseField
    protected double targetDistance;
    @DatabaseField
    protected long targetTime;
    @DatabaseField
    protected String targetCadenceFeedbackType;
    @DatabaseField
    protected String targetCadenceFeedbackMode;
    @DatabaseField
    protected long targetCadence;
    @DatabaseField
    protected String targetHeartRateFeedbackType;
    @DatabaseField
    protected String targetHeartRateFeedbackMode;
    @DatabaseField
    protected long targetHeartRate;
    @DatabaseField
    protected String targetSpeedPaceFeedbackType;
    @DatabaseField
    protected String targetSpeedPaceFeedbackMode;
    @DatabaseField
    protected double targetSpeedPace;
    @DatabaseField
    protected String targetPowerFeedbackType;
    @DatabaseField
    protected String targetPowerFeedbackMode;
    @DatabaseField
    protected long targetPower;

    /**
     * ORMLite also calls this no-arg constructor before copying columns in, so these defaults only
     * last for rows built in code, which therefore count as local and user-created.
     */
    public TrackActivity() {
        this.dataCreator = DATA_CREATOR_USER;
        this.dataProvider = TrackDataProvider.local;
    }

    @Override
    public long getBusinessVersion() {
        return this.businessVersion;
    }

    /**
     * Resets only stride and the heart-rate zone durations; all other statistics keep their values
     * until setSessionStats runs again.
     */
    public void clearStats() {
        this.statPedometerStride = 0.0;
        this.statHeartRateMaxMillis = 0;
        this.statHeartRateHardMillis = 0;
        this.statHeartRateModerateMillis = 0;
        this.statHeartRateLightMillis = 0;
        this.statHeartRateVeryLightMillis = 0;
        this.statHeartRateRestMillis = 0;
    }

    @Override
    public String getDataCreator() {
        return this.dataCreator;
    }

    @Override
    public TrackDataProvider getDataProvider() {
        return this.dataProvider;
    }

    @Override
    public String getDataProviderUrl() {
        return this.dataProviderUrl;
    }

    /**
     * Combines name, medium-format start date and id in brackets; a null name prints as "null".
     */
    public String getShortDescription() {
        return this.name + " " + TimeFormat.formatDateMedium(this.dateStart) + " [" + this.id + "]";
    }

    /**
     * Falls back to end minus start when the stored total is zero or negative and both dates
     * exist; for example statTimeTotal 0, start 1000, end 1801000 gives 1800000. If either date is
     * missing the stored value, possibly 0 or negative, is returned.
     */
    public long getTimeTotal() {
        if (this.statTimeTotal <= 0 && this.dateEnd != null && this.dateStart != null) {
            return this.dateEnd.getTime() - this.dateStart.getTime();
        }
        return this.statTimeTotal;
    }

    /**
     * Both the id and the date must be set; a failed sync also counts, since its date is the
     * non-null Date(1).
     */
    public boolean isFitnessSyncerSync() {
        return this.fitnesssyncerSyncId != null && this.fitnesssyncerSyncDate != null;
    }

    /**
     * Date.equals compares millisecond values, so only a date of exactly 1 ms after the epoch
     * matches; a null date gives false.
     */
    public boolean isFitnessSyncerSyncFailed() {
        return new Date(1).equals(this.fitnesssyncerSyncDate);
    }

    public boolean isGoogleFitSync() {
        return this.googlefitSyncId != null && this.googlefitSyncDate != null;
    }

    public boolean isGoogleFitSyncFailed() {
        return new Date(1L).equals(this.googlefitSyncDate);
    }

    /**
     * An activity stays open until dateEnd is written.
     */
    public boolean isOpen() {
        return this.dateEnd == null;
    }

    public boolean isStarted() {
        return this.dateStart != null;
    }

    public boolean isStatAltitudeSet() {
        return this.statAltitudeMin != Double.MAX_VALUE;
    }

    public boolean isStatLatLongSet() {
        return this.statLatitudeMin != Double.MAX_VALUE;
    }

    /**
     * Runs a database query on each call, so avoid it in tight loops.
     */
    public boolean isTrackSegmentOpen() {
        return DataAccess.getInstance().getOpenSegment(this) != null;
    }

    /**
     * Only the local provider and the two external providers named here count as sessions; any
     * other provider, or null, gives false.
     */
    public boolean isSession() {
        return TrackDataProvider.local.equals(this.dataProvider) || TrackDataProvider.external_gfit.equals(this.dataProvider) || TrackDataProvider.external_fitnessyncer.equals(this.dataProvider);
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Prints every segment through Arrays.toString, which loads the lazy collection from the
     * database, then appends hashCode after the closing bracket.
     */
    public String toString() {
        return getClass().getSimpleName() + "[" + this.id + ", name=" + this.name + ", date=" + this.dateStart + " - " + this.dateEnd + ", lastMod=" + this.lastModified + ", fitSync=" + this.googlefitSyncDate + ", tracks=" + (this.trackPeriods != null ? Arrays.toString(this.trackPeriods.toArray()) : "null") + "]" + hashCode();
    }

    /**
     * Copies totals and extremes from metrics, derives paces, then, if the segments are present,
     * recomputes cadence, power, pedometer and heart-rate figures from the points. Fields set in
     * both stages (crank and wheel cadence max, heart-rate min and max) keep the metrics value
     * only when trackPeriods is null.
     */
    public void setSessionStats(SessionMetrics metrics) {
        long start = System.currentTimeMillis();
        this.statCalculation = new Date(start);
        this.statLongitudeMax = metrics.maxLongitude;
        this.statLongitudeMin = metrics.minLongitude;
        this.statLatitudeMax = metrics.maxLatitude;
        this.statLatitudeMin = metrics.minLatitude;
        this.statAltitudeCumulativeGain = metrics.totalAscent;
        this.statAltitudeCumulativeLoss = metrics.totalDescent;
        // +/-999999 marks an extreme that was never set
        this.statAltitudeMax = metrics.maxAltitude == -999999.0 ? 0.0 : metrics.maxAltitude;
        this.statAltitudeMin = metrics.minAltitude == 999999.0 ? 0.0 : metrics.minAltitude;
        this.statGradeMax = metrics.maxGrade == -999999.0 ? 0.0 : metrics.maxGrade;
        this.statGradeMin = metrics.minGrade == 999999.0 ? 0.0 : metrics.minGrade;

        // Replaced at the end by the point-based maximum whenever trackPeriods is non-null.
        this.statCrankCadenceMax = metrics.maxCrankCadence;
        this.statCrankRevolutionTotal = metrics.crankRevolutions;

        this.statWheelPerimeter = metrics.wheelCircumference;
        this.statWheelCadenceMax = metrics.maxWheelCadence;
        this.statWheelRevolutionTotal = metrics.wheelRevolutions;

        // Calories are truncated toward zero when cast, so 412.9 is stored as 412.
        this.statCalories = (long) metrics.totalCalories();
        this.statPedometerTotal = metrics.pedometerTotal;
        this.statPedometerStride = metrics.getStrideLength();

        this.statDistance = metrics.totalDistance();
        this.statDistanceLocation = metrics.distanceLocation;
        this.statTimeMoving = metrics.movingTime;
        this.statTimeTotal = metrics.elapsedTime;
        // Both paces use the same total distance; the first divides by elapsed time and the second
        // by moving time, so a run with pauses gets a higher moving value.
        this.statSpeedAverage = SessionMetrics.computePace(this.statDistance, this.statTimeTotal);
        this.statSpeedAverageMoving = SessionMetrics.computePace(this.statDistance, this.statTimeMoving);
        this.statSpeedMax = metrics.maxSpeed;

        // Zone durations come only from metrics; without heart rate every heart-rate field is
        // zeroed, including the average that the point pass may later overwrite.
        if (metrics.hasHeartRate()) {
            this.statHeartRateMin = metrics.minHeartRate;
            this.statHeartRateMax = metrics.maxHeartRate;
            this.statHeartRateMaxMillis = metrics.maxHeartRateMillis;
            this.statHeartRateHardMillis = metrics.hardHeartRateMillis;
            this.statHeartRateModerateMillis = metrics.moderateHeartRateMillis;
            this.statHeartRateLightMillis = metrics.lightHeartRateMillis;
            this.statHeartRateVeryLightMillis = metrics.veryLightHeartRateMillis;
            this.statHeartRateRestMillis = metrics.restHeartRateMillis;
        } else {
            this.statHeartRateMin = 0;
            this.statHeartRateAverage = 0;
            this.statHeartRateMax = 0;
            this.statHeartRateMaxMillis = 0;
            this.statHeartRateHardMillis = 0;
            this.statHeartRateModerateMillis = 0;
            this.statHeartRateLightMillis = 0;
            this.statHeartRateVeryLightMillis = 0;
            this.statHeartRateRestMillis = 0;

        }

        int samples;

        // A null collection skips the whole point pass; for example, ORMLite does not fill it on
        // an instance created with new, so such an activity keeps the metrics values for cadence
        // and heart rate.
        if (this.trackPeriods != null) {
            DescriptiveStatistics dsPedometerCadence = new DescriptiveStatistics();
            DescriptiveStatistics dsPedometerVerticalOscillation = new DescriptiveStatistics();
            DescriptiveStatistics dsPedometerGroundContactTime = new DescriptiveStatistics();
            DescriptiveStatistics dsCrankCadence = new DescriptiveStatistics();
            DescriptiveStatistics dsWheelCadence = new DescriptiveStatistics();
            DescriptiveStatistics dsHeartRate = new DescriptiveStatistics();
            DescriptiveStatistics dsPower = new DescriptiveStatistics();

            for (TrackSegment trackSegment : trackPeriods) {
                for (TrackPoint trackPoint : trackSegment.trackPoints) {
                    // Points with zero or negative timeDelta add nothing.
                    if (trackPoint.timeDelta > 0) {
                        // each point is weighted by how many sample slots its duration covers
                        samples = (int) (trackPoint.timeDelta / STATISTIC_SAMPLE_SIZE);
                        // samples uses integer division, so timeDelta 1750 gives 3 copies and the
                        // remaining 250 is dropped, while any timeDelta under 500 gives 0 copies
                        // and the point is ignored.
                        for (int i = 0; i < samples; i++) {
                            if (trackPoint.isPedometerCadenceSet()) {
                                // Zero cadence is excluded so standing still does not pull the
                                // average and median down; the same rule is used for crank, wheel
                                // and power.
                                if (trackPoint.pedometerCadence > 0.0) {
                                    dsPedometerCadence.addValue(trackPoint.pedometerCadence);
                                }
                            }
                            // Double.MIN_VALUE is the smallest positive double and serves as the
                            // "unset" marker here, so a real zero oscillation is still counted.
                            if (trackPoint.pedometerVerticalOscillation != Double.MIN_VALUE) {
                                dsPedometerVerticalOscillation.addValue(trackPoint.pedometerVerticalOscillation);
                            }
                            // Integer.MIN_VALUE marks an unset ground contact time; zero values
                            // are kept.
                            if (trackPoint.pedometerGroundContactTime != Integer.MIN_VALUE) {
                                dsPedometerGroundContactTime.addValue((double) trackPoint.pedometerGroundContactTime);
                            }
                            if (trackPoint.isCrankCadenceSet()) {
                                if (trackPoint.crankCadence > 0.0) {
                                    dsCrankCadence.addValue(trackPoint.crankCadence);
                                }
                            }
                            if (trackPoint.isWheelCadenceSet()) {
                                if (trackPoint.wheelCadence > 0.0) {
                                    dsWheelCadence.addValue(trackPoint.wheelCadence);
                                }
                            }
                            if (trackPoint.isPowerSet()) {
                                if (trackPoint.power > 0.0) {
                                    dsPower.addValue(trackPoint.power);
                                }
                            }
                            // Heart rate has no positive-value filter; any point that reports it
                            // as set is counted.
                            if (trackPoint.isHeartRateSet()) {
                                dsHeartRate.addValue((double) trackPoint.heartRate);

                            }
                        }

                    }
                }
            }

            // With no values DescriptiveStatistics returns NaN for mean, percentile and max, and
            // casting NaN to long or int gives 0, so an empty series stores 0.
            this.statPedometerCadenceAverage = (long) dsPedometerCadence.getMean();
            this.statPedometerCadenceMedian = (int) dsPedometerCadence.getPercentile(50.0);
            this.statPedometerCadenceMax = (int) dsPedometerCadence.getMax();

            // The double fields cannot rely on the NaN-to-0 cast, so getN guards them and writes
            // 0.0 explicitly.
            this.statPedometerVerticalOscillationAverage = dsPedometerVerticalOscillation.getN() > 0 ? dsPedometerVerticalOscillation.getMean() : 0.0;
            this.statPedometerVerticalOscillationMedian = dsPedometerVerticalOscillation.getN() > 0 ? dsPedometerVerticalOscillation.getPercentile(50.0) : 0.0;
            this.statPedometerVerticalOscillationMax = dsPedometerVerticalOscillation.getN() > 0 ? dsPedometerVerticalOscillation.getMax() : 0.0;

            this.statPedometerGroundContactTimeAverage = (long) dsPedometerGroundContactTime.getMean();
            this.statPedometerGroundContactTimeMedian = (int) dsPedometerGroundContactTime.getPercentile(50.0);
            this.statPedometerGroundContactTimeMax = (int) dsPedometerGroundContactTime.getMax();

            this.statCrankCadenceAverage = (long) dsCrankCadence.getMean();
            this.statCrankCadenceMedian = (int) dsCrankCadence.getPercentile(50.0);
            this.statCrankCadenceMax = (int) dsCrankCadence.getMax();

            this.statWheelCadenceAverage = (int) dsWheelCadence.getMean();
            this.statWheelCadenceMedian = (int) dsWheelCadence.getPercentile(50.0);
            this.statWheelCadenceMax = (int) dsWheelCadence.getMax();

            this.statPowerAverage = dsPower.getN() > 0 ? dsPower.getMean() : 0.0;
            this.statPowerMedian = dsPower.getN() > 0 ? dsPower.getPercentile(50.0) : 0.0;
            this.statPowerMax = dsPower.getN() > 0 ? dsPower.getMax() : 0.0;

            // These overwrite the heart-rate min and max taken from metrics; if no point had heart
            // rate all four become 0 through the NaN cast.
            this.statHeartRateAverage = (int) dsHeartRate.getMean();
            this.statHeartRateMedian = (int) dsHeartRate.getPercentile(50.0);
            this.statHeartRateMin = (int) dsHeartRate.getMin();
            this.statHeartRateMax = (int) dsHeartRate.getMax();

        }
    }

    @Override
    public boolean isGliderunSync() {
        // Same id-plus-date rule as the other sync checks.
        return gliderunSyncId != null && gliderunSyncDate != null;
    }

    @Override
    public boolean isGliderunSyncFailed() {
        // Failed-sync marker as in isFitnessSyncerSyncFailed; null gives false.
        return new Date(1).equals(gliderunSyncDate);
    }

    /**
     * Only dates that are already set are rewound to DataAccess.EPOCH_DATE, so targets never
     * synced stay null; ids are kept, so the id-plus-date checks still see both values set.
     */
    @Override
    public void resetSync() {
        if (googlefitSyncDate != null) {
            googlefitSyncDate = DataAccess.EPOCH_DATE;
        }
        if (fitnesssyncerSyncDate != null) {
            fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
        }
        if (gliderunSyncDate != null) {
            gliderunSyncDate = DataAccess.EPOCH_DATE;
        }
    }

    /**
     * && binds tighter than ||, so this is manual || (loaded && empty); a null collection only
     * counts when the flag is set, and isEmpty on the lazy collection hits the database.
     */
    public boolean isManual() {
        return manual || trackPeriods != null && trackPeriods.isEmpty();
    }

}
