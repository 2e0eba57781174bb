/*
 * Builds the full upload payload for one stored activity. fromSession copies the activity's scalar
 * fields into the flat SessionForm shape, formats dates as ISO 8601 text and replaces the
 * equipment reference with its sync id. It then walks the activity's track segments and converts
 * each through TrackPeriodExtendedForm.fromTrackPeriod, which converts that segment's points in
 * turn, giving a tree of forms that the JSON layer maps through the @Key names. Segments and
 * points are both read through ORMLite closeable iterators, each closed in a finally block once
 * its loop ends.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;
import com.j256.ormlite.dao.CloseableIterator;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.util.ISO8601Utils;

public class SessionExtendedForm extends SessionForm implements Serializable {
    /**
     * Segments in the order the activity's foreign collection yields them; it starts as an empty
     * list, so an activity with no segments gives an empty list rather than null.
     */
    @Key("trackPeriods") public List<TrackPeriodExtendedForm> trackPeriods = new ArrayList<>();

    /**
     * Reads the whole activity, including every segment and every point of each segment, so the
     * work grows with the size of the track; the activity itself is only read, never assigned to.
     */
    public static SessionExtendedForm fromSession(TrackActivity se){
        SessionExtendedForm result = new SessionExtendedForm();

        result.id = se.gliderunSyncId;
        result.name = se.name;
        // Stored as text through toString. copyToSession turns it back with SessionType.valueOf,
        // so the round trip holds only while the enum's toString returns the constant name. A null
        // type becomes the string "null".
        result.sessionType = String.valueOf(se.sessionType);
        result.description = se.description;
        // The true flag adds milliseconds to the UTC timestamp. dateStart and dateEnd are
        // formatted without a null check, unlike statCalculation, so the activity must have both
        // set.
        result.dateStart = ISO8601Utils.format(se.dateStart, true);
        result.dateEnd = ISO8601Utils.format(se.dateEnd, true);
        // Sends only the equipment's sync id; an activity without equipment sends null.
        result.equipment = se.equipment != null ? se.equipment.gliderunSyncId : null;
        result.dataProviderUrl = se.dataProviderUrl;
        result.dataThumbnailUrl = se.dataThumbnailUrl;
        result.dataProviderHash = se.dataProviderHash;
        // Optional timestamp: a null value stays null instead of being formatted.
        result.statCalculation = se.statCalculation != null ? ISO8601Utils.format(se.statCalculation, true) : null;
        result.statDistance = se.statDistance;
        result.statDistanceLocation = se.statDistanceLocation;
        result.statCalories = se.statCalories;
        result.statTimeTotal = se.statTimeTotal;
        result.statTimeMoving = se.statTimeMoving;
        result.statSpeedAverage = se.statSpeedAverage;
        result.statSpeedAverageMoving = se.statSpeedAverageMoving;
        result.statSpeedMax = se.statSpeedMax;
        result.statWheelPerimeter = se.statWheelPerimeter;

        result.statCrankCadenceAverage = se.statCrankCadenceAverage;
        result.statCrankCadenceMedian = se.statCrankCadenceMedian;
        result.statCrankCadenceMax = se.statCrankCadenceMax;
        result.statCrankRevolutionTotal = se.statCrankRevolutionTotal;
        result.statWheelCadenceAverage = se.statWheelCadenceAverage;
        result.statWheelCadenceMedian = se.statWheelCadenceMedian;
        result.statWheelCadenceMax = se.statWheelCadenceMax;
        result.statWheelRevolutionTotal = se.statWheelRevolutionTotal;

        result.statPedometerCadenceAverage = se.statPedometerCadenceAverage;
        result.statPedometerCadenceMedian = se.statPedometerCadenceMedian;
        result.statPedometerCadenceMax = se.statPedometerCadenceMax;
        result.statPedometerVerticalOscillationMedian = se.statPedometerVerticalOscillationMedian;
        result.statPedometerVerticalOscillationAverage = se.statPedometerVerticalOscillationAverage;
        result.statPedometerVerticalOscillationMax = se.statPedometerVerticalOscillationMax;
        result.statPedometerGroundContactTimeMedian = se.statPedometerGroundContactTimeMedian;
        result.statPedometerGroundContactTimeAverage = se.statPedometerGroundContactTimeAverage;
        result.statPedometerGroundContactTimeMax = se.statPedometerGroundContactTimeMax;
        result.statPedometerStride = se.statPedometerStride;
        result.statPedometerTotal = se.statPedometerTotal;

        result.statHeartRateAverage = se.statHeartRateAverage;
        result.statHeartRateMedian = se.statHeartRateMedian;
        result.statHeartRateMax = se.statHeartRateMax;
        result.statHeartRateMin = se.statHeartRateMin;
        result.statHeartRateMaxMillis = se.statHeartRateMaxMillis;
        result.statHeartRateHardMillis = se.statHeartRateHardMillis;
        result.statHeartRateModerateMillis = se.statHeartRateModerateMillis;
        result.statHeartRateLightMillis = se.statHeartRateLightMillis;
        result.statHeartRateVeryLightMillis = se.statHeartRateVeryLightMillis;
        result.statHeartRateRestMillis = se.statHeartRateRestMillis;

        result.statPowerAverage = se.statPowerAverage;
        result.statPowerMedian = se.statPowerMedian;
        result.statPowerMax = se.statPowerMax;

        result.statAltitudeMin = se.statAltitudeMin;
        result.statAltitudeMax = se.statAltitudeMax;
        result.statAltitudeCumulativeGain = se.statAltitudeCumulativeGain;
        result.statAltitudeCumulativeLoss = se.statAltitudeCumulativeLoss;
        result.statGradeMin = se.statGradeMin;
        result.statGradeMax = se.statGradeMax;
        result.statLongitudeMin = se.statLongitudeMin;
        result.statLongitudeMax = se.statLongitudeMax;
        result.statLatitudeMin = se.statLatitudeMin;
        result.statLatitudeMax = se.statLatitudeMax;

        // Copied as-is; copyToSession writes it back on the receiving side, and SummaryForm
        // carries the same value next to an id.
        result.businessVersion = se.businessVersion;
        result.manual = se.manual;

        // The foreign collection is read through a closeable iterator so that its database cursor
        // can be released. The finally block closes it even when converting a segment throws.
        CloseableIterator<TrackSegment> trackPeriodsIter = se.trackPeriods.closeableIterator();
        try {
            while (trackPeriodsIter.hasNext()) {
                TrackSegment trackPeriod = trackPeriodsIter.next();
                result.trackPeriods.add(TrackPeriodExtendedForm.fromTrackPeriod(trackPeriod));
            }
        } finally {
            trackPeriodsIter.closeQuietly();
        }

        return result;
    }
}
