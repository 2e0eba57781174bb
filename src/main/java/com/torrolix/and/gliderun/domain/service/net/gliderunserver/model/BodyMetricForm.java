/*
 * JSON form for one body-measurement record, mapping each measurement on the
 * PersonalProfileMeasurement entity to a JSON key with its own name. fromMeasurement builds a new
 * form for upload, and copyToMeasurement writes a downloaded form back into an existing entity.
 * The two copy the same fields in mirrored order, so a field added to one must be added to the
 * other. The date travels as ISO 8601 text.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;

import java.io.Serializable;

public class BodyMetricForm extends com.google.api.client.json.GenericJson implements Serializable {
    /**
     * Taken from and written back to the entity's gliderunSyncId.
     */
    @Key("id")
    public String id;
    @Key("weight")
    public double weight;

    @Key("waistPerimeter")
    public double waistPerimeter;
    @Key("chestPerimeter")
    public double chestPerimeter;
    @Key("hipPerimeter")
    public double hipPerimeter;
    @Key("armPerimeter")
    public double armPerimeter;
    @Key("thightPerimeter")
    public double thightPerimeter;
    @Key("calfPerimeter")
    public double calfPerimeter;
    @Key("neckPerimeter")
    public double neckPerimeter;
    @Key("forearmPerimeter")
    public double forearmPerimeter;
    @Key("calliperTricepsLength")
    public double calliperTricepsLength;
    @Key("calliperThightLength")
    public double calliperThightLength;
    @Key("calliperWaistLength")
    public double calliperWaistLength;
    @Key("calliperBackLength")
    public double calliperBackLength;
    @Key("calliperChestLength")
    public double calliperChestLength;

    /**
     * Copied unchanged in both directions; neither method increments it.
     */
    @Key("businessVersion")
    public long businessVersion;

    /**
     * Text written by fromMeasurement in UTC with milliseconds and read back by copyToMeasurement
     * through the same utility class.
     */
    @Key("date")
    public String date;

    /**
     * Builds a new form, mapping each entity field to its JSON counterpart, such as waist to
     * waistPerimeter.
     */
    public static BodyMetricForm fromMeasurement(PersonalProfileMeasurement measurement) {
        BodyMetricForm form = new BodyMetricForm();
        form.id = measurement.gliderunSyncId;
        form.date= org.codehaus.jackson.map.util.ISO8601Utils.format(measurement.date, true);
        form.weight = measurement.weight;
        
        form.waistPerimeter = measurement.waist;
        form.chestPerimeter = measurement.chest;
        form.hipPerimeter= measurement.hip;
        form.armPerimeter= measurement.arm;
        form.thightPerimeter= measurement.thight;
        form.calfPerimeter= measurement.calf;
        form.neckPerimeter= measurement.neck;
        form.forearmPerimeter= measurement.forearm;
        form.calliperTricepsLength= measurement.calliperTriceps;
        form.calliperThightLength= measurement.calliperThight;
        form.calliperWaistLength= measurement.calliperWaist;
        form.calliperBackLength= measurement.calliperBack;
        form.calliperChestLength= measurement.calliperChest;

        form.businessVersion = measurement.businessVersion;
        return form;
    }

    /**
     * Overwrites every mapped field of the target, including id and date, even where the source
     * holds defaults such as 0.0 or null. Entity fields outside the mapping are left as they were.
     */
    public static void copyToMeasurement(BodyMetricForm source, PersonalProfileMeasurement measurement) {
        measurement.gliderunSyncId = source.id;
        measurement.date= org.codehaus.jackson.map.util.ISO8601Utils.parse(source.date);
        measurement.weight = source.weight;

        measurement.waist = source.waistPerimeter;
        measurement.chest = source.chestPerimeter;
        measurement.hip =  source.hipPerimeter;
        measurement.arm =  source.armPerimeter;
        measurement.thight =  source.thightPerimeter;
        measurement.calf =  source.calfPerimeter;
        measurement.neck =  source.neckPerimeter;
        measurement.forearm =  source.forearmPerimeter;
        measurement.calliperTriceps =  source.calliperTricepsLength;
        measurement.calliperThight =  source.calliperThightLength;
        measurement.calliperWaist =  source.calliperWaistLength;
        measurement.calliperBack =  source.calliperBackLength;
        measurement.calliperChest =  source.calliperChestLength;

        measurement.businessVersion = source.businessVersion;
    }
}
