/*
 * Flat JSON shape of one session exchanged with the sync server, mapped field by field through
 * @Key names. copyToSession applies a received form onto a local TrackActivity. Ids, names and
 * stats are copied directly, date strings are parsed from ISO 8601, and the type string is turned
 * back into a SessionType constant. The equipment sync id is resolved to a local record through
 * DataAccess. SessionExtendedForm fills the same fields in the other direction and adds the nested
 * segments.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;

import java.io.Serializable;

import org.codehaus.jackson.map.util.ISO8601Utils;

/**
 * Every field is public so that the JSON mapper can read and write it directly; the class is also
 * Serializable, so a form can go through Java serialization.
 */
public class SessionForm implements Serializable {
    /**
     * Server-side sync id, copied to and from the activity's gliderunSyncId.
     */
    @Key("id") public String id;
    @Key("name") public String name;
    /**
     * Name of a SessionType constant. copyToSession throws if it is null or matches no constant,
     * because enum valueOf accepts only exact names.
     */
    @Key("sessionType") public String sessionType;
    @Key("description") public String description;
    /**
     * ISO 8601 text. The outgoing side writes UTC with milliseconds, and copyToSession parses both
     * dates without a null check, so both are required.
     */
    @Key("dateStart") public String dateStart;
    @Key("dateEnd") public String dateEnd;
    /**
     * Equipment sync id rather than an embedded record; null means no equipment is linked.
     */
    @Key("equipment") public String equipment;

    @Key("dataProviderUrl") public String dataProviderUrl;
    @Key("dataThumbnailUrl") public String dataThumbnailUrl;
    @Key("dataProviderHash") public String dataProviderHash;

    /**
     * Optional ISO 8601 timestamp; null passes through as null in both directions.
     */
    @Key("statCalculation") public String statCalculation;
    /**
     * The stat fields are primitives, so a key missing from the JSON leaves 0 here, and
     * copyToSession then writes that 0 onto the activity.
     */
    @Key("statDistance") public double statDistance;
    @Key("statDistanceLocation") public double statDistanceLocation;
    @Key("statCalories") public long statCalories;
    @Key("statTimeTotal") public long statTimeTotal;
    @Key("statTimeMoving") public long statTimeMoving;
    @Key("statSpeedAverage") public double statSpeedAverage;
    @Key("statSpeedAverageMoving") public double statSpeedAverageMoving;
    @Key("statSpeedMax") public double statSpeedMax;
    @Key("statWheelPerimeter") public double statWheelPerimeter;

    /**
     * Crank cadence median and the three wheel cadences are int while the neighbouring cadences
     * are long, so values placed in them must fit in an int.
     */
    @Key("statCrankCadenceAverage") public long statCrankCadenceAverage;
    @Key("statCrankCadenceMedian") public int statCrankCadenceMedian;
    @Key("statCrankCadenceMax") public long statCrankCadenceMax;
    @Key("statCrankRevolutionTotal") public long statCrankRevolutionTotal;
    @Key("statWheelCadenceAverage") public int statWheelCadenceAverage;
    @Key("statWheelCadenceMedian") public int statWheelCadenceMedian;
    @Key("statWheelCadenceMax") public int statWheelCadenceMax;
    @Key("statWheelRevolutionTotal") public long statWheelRevolutionTotal;

    @Key("statPedometerCadenceAverage") public long statPedometerCadenceAverage;
    @Key("statPedometerCadenceMedian") public long statPedometerCadenceMedian;
    @Key("statPedometerCadenceMax") public long statPedometerCadenceMax;
    @Key("statPedometerVerticalOscillationMedian") public double statPedometerVerticalOscillationMedian;
    @Key("statPedometerVerticalOscillationAverage") public double statPedometerVerticalOscillationAverage;
    @Key("statPedometerVerticalOscillationMax") public double statPedometerVerticalOscillationMax;
    @Key("statPedometerGroundContactTimeMedian") public long statPedometerGroundContactTimeMedian;
    @Key("statPedometerGroundContactTimeAverage") public long statPedometerGroundContactTimeAverage;
    @Key("statPedometerGroundContactTimeMax") public long statPedometerGroundContactTimeMax;
    @Key("statPedometerStride") public double statPedometerStride;
    @Key("statPedometerTotal") public long statPedometerTotal;

    @Key("statHeartRateAverage") public long statHeartRateAverage;
    @Key("statHeartRateMedian") public long statHeartRateMedian;
    @Key("statHeartRateMax") public long statHeartRateMax;
    @Key("statHeartRateMin") public long statHeartRateMin;
    @Key("statHeartRateMaxMillis") public long statHeartRateMaxMillis;
    @Key("statHeartRateHardMillis") public long statHeartRateHardMillis;
    @Key("statHeartRateModerateMillis") public long statHeartRateModerateMillis;
    @Key("statHeartRateLightMillis") public long statHeartRateLightMillis;
    @Key("statHeartRateVeryLightMillis") public long statHeartRateVeryLightMillis;
    @Key("statHeartRateRestMillis") public long statHeartRateRestMillis;

    @Key("statPowerAverage") public double statPowerAverage;
    @Key("statPowerMedian") public double statPowerMedian;
    @Key("statPowerMax") public double statPowerMax;

    @Key("statAltitudeMin") public double statAltitudeMin;
    @Key("statAltitudeMax") public double statAltitudeMax;
    @Key("statAltitudeCumulativeGain") public double statAltitudeCumulativeGain;
    @Key("statAltitudeCumulativeLoss") public double statAltitudeCumulativeLoss;
    @Key("statGradeMin") public double statGradeMin;
    @Key("statGradeMax") public double statGradeMax;
    @Key("statLongitudeMin") public double statLongitudeMin;
    @Key("statLongitudeMax") public double statLongitudeMax;
    @Key("statLatitudeMin") public double statLatitudeMin;
    @Key("statLatitudeMax") public double statLatitudeMax;

    /**
     * Target settings come in groups of mode, type and value per metric, with mode and type
     * carried as plain strings.
     */
    @Key("targetDistanceFeedbackMode") public String targetDistanceFeedbackMode;
    @Key("targetDistanceFeedbackType") public String targetDistanceFeedbackType;
    @Key("targetDistance") public double targetDistance;
    @Key("targetTimeFeedbackMode") public String targetTimeFeedbackMode;
    @Key("targetTimeFeedbackType") public String targetTimeFeedbackType;
    @Key("targetTime") public long targetTime;
    @Key("targetSpeedPaceFeedbackMode") public String targetSpeedPaceFeedbackMode;
    @Key("targetSpeedPaceFeedbackType") public String targetSpeedPaceFeedbackType;
    @Key("targetSpeedPace") public double targetSpeedPace;
    @Key("targetHeartRateFeedbackMode") public String targetHeartRateFeedbackMode;
    @Key("targetHeartRateFeedbackType") public String targetHeartRateFeedbackType;
    @Key("targetHeartRate") public long targetHeartRate;
    @Key("targetCadenceFeedbackMode") public String targetCadenceFeedbackMode;
    @Key("targetCadenceFeedbackType") public String targetCadenceFeedbackType;
    @Key("targetCadence") public long targetCadence;
    @Key("targetPowerFeedbackMode") public String targetPowerFeedbackMode;
    @Key("targetPowerFeedbackType") public String targetPowerFeedbackType;
    @Key("targetPower") public long targetPower;

    /**
     * Version counter of the record, also sent on its own in SummaryForm for version lists.
     */
    @Key("businessVersion") public long businessVersion;
    @Key("manual") public boolean manual;

    /**
     * Overwrites the fields of an existing activity in place instead of building a new one, so the
     * caller keeps the entity's identity and decides when to persist it; this method makes no save
     * call itself.
     */
    public static void copyToSession(SessionForm from, TrackActivity to){
        to.gliderunSyncId = from.id;
        // The activity takes the form's version, replacing whatever version it held locally.
        to.businessVersion = from.businessVersion;
        to.name = from.name;

        // The steps run in order and none is undone. If the type name or a date fails to parse
        // here, the id, businessVersion and name are already overwritten while the later fields
        // keep their old values.
        to.sessionType = SessionType.valueOf(from.sessionType);
        to.description = from.description;
        // Parsed without a null guard, unlike statCalculation below, so a missing date makes this
        // call throw.
        to.dateStart = ISO8601Utils.parse(from.dateStart);
        to.dateEnd = ISO8601Utils.parse(from.dateEnd);
        // Looks up the local equipment whose sync id matches through the DataAccess singleton. A
        // null id clears the link without any lookup.
        to.equipment = from.equipment != null ? DataAccess.getInstance().getEquipmentByGliderunSyncId(from.equipment) : null;

        to.dataProviderUrl = from.dataProviderUrl;
        to.dataThumbnailUrl = from.dataThumbnailUrl;
        to.dataProviderHash = from.dataProviderHash;
        to.statCalculation = from.statCalculation != null ? ISO8601Utils.parse(from.statCalculation) : null;
        to.statDistance = from.statDistance;
        to.statDistanceLocation = from.statDistanceLocation;
        to.statCalories = from.statCalories;
        to.statTimeTotal = from.statTimeTotal;
        to.statTimeMoving = from.statTimeMoving;
        to.statSpeedAverage = from.statSpeedAverage;
        to.statSpeedAverageMoving = from.statSpeedAverageMoving;
        to.statSpeedMax = from.statSpeedMax;
        to.statWheelPerimeter = from.statWheelPerimeter;

        to.statCrankCadenceAverage = from.statCrankCadenceAverage;
        to.statCrankCadenceMedian = from.statCrankCadenceMedian;
        to.statCrankCadenceMax = from.statCrankCadenceMax;
        to.statCrankRevolutionTotal = from.statCrankRevolutionTotal;
        to.statWheelCadenceAverage = from.statWheelCadenceAverage;
        to.statWheelCadenceMedian = from.statWheelCadenceMedian;
        to.statWheelCadenceMax = from.statWheelCadenceMax;
        to.statWheelRevolutionTotal = from.statWheelRevolutionTotal;

        to.statPedometerCadenceAverage = from.statPedometerCadenceAverage;
        to.statPedometerCadenceMedian = from.statPedometerCadenceMedian;
        to.statPedometerCadenceMax = from.statPedometerCadenceMax;
        to.statPedometerVerticalOscillationMedian = from.statPedometerVerticalOscillationMedian;
        to.statPedometerVerticalOscillationAverage = from.statPedometerVerticalOscillationAverage;
        to.statPedometerVerticalOscillationMax = from.statPedometerVerticalOscillationMax;
        to.statPedometerGroundContactTimeMedian = from.statPedometerGroundContactTimeMedian;
        to.statPedometerGroundContactTimeAverage = from.statPedometerGroundContactTimeAverage;
        to.statPedometerGroundContactTimeMax = from.statPedometerGroundContactTimeMax;
        to.statPedometerStride = from.statPedometerStride;
        to.statPedometerTotal = from.statPedometerTotal;

        to.statHeartRateAverage = from.statHeartRateAverage;
        to.statHeartRateMedian = from.statHeartRateMedian;
        to.statHeartRateMax = from.statHeartRateMax;
        to.statHeartRateMin = from.statHeartRateMin;
        to.statHeartRateMaxMillis = from.statHeartRateMaxMillis;
        to.statHeartRateHardMillis = from.statHeartRateHardMillis;
        to.statHeartRateModerateMillis = from.statHeartRateModerateMillis;
        to.statHeartRateLightMillis = from.statHeartRateLightMillis;
        to.statHeartRateVeryLightMillis = from.statHeartRateVeryLightMillis;
        to.statHeartRateRestMillis = from.statHeartRateRestMillis;

        to.statPowerAverage = from.statPowerAverage;
        to.statPowerMedian = from.statPowerMedian;
        to.statPowerMax = from.statPowerMax;

        to.statAltitudeMin = from.statAltitudeMin;
        to.statAltitudeMax = from.statAltitudeMax;
        to.statAltitudeCumulativeGain = from.statAltitudeCumulativeGain;
        to.statAltitudeCumulativeLoss = from.statAltitudeCumulativeLoss;
        to.statGradeMin = from.statGradeMin;
        to.statGradeMax = from.statGradeMax;
        to.statLongitudeMin = from.statLongitudeMin;
        to.statLongitudeMax = from.statLongitudeMax;
        to.statLatitudeMin = from.statLatitudeMin;
        to.statLatitudeMax = from.statLatitudeMax;
        to.manual = from.manual;
    }
}
