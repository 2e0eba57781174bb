/*
 * Carries the user's personal profile as JSON for the server API and maps it to and from the
 * PersonalProfile entity. fromUserProfile reads an entity into a new form, and copyToUserProfile
 * writes a form back into an existing entity. Birth date travels as ISO 8601 text and gender as
 * the word male or female. The other fields, including businessVersion, are copied unchanged in
 * both directions.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;

import java.io.Serializable;

public class UserProfileForm extends GenericJson implements Serializable {
    @Key("birthDate")
    public String birthDate;

    @Key("gender")
    public String gender;

    @Key("height")
    public double height;

    @Key("heartRateMax")
    public int heartRateMax;

    @Key("heartRateRest")
    public int heartRateRest;

    @Key("volumeOxygenMax")
    public double volumeOxygenMax;

    @Key("strideLength")
    public double strideLength;

    @Key("strideLengthRun")
    public double strideLengthRun;

    @Key("pedometerDayStepTarget")
    public long pedometerDayStepTarget;

    @Key("pedometerDayDistanceTarget")
    public double pedometerDayDistanceTarget;

    @Key("calorieDayTarget")
    public double calorieDayTarget;

    @Key("calorieInDayTarget")
    public double calorieInDayTarget;

    @Key("hydrationDayTarget")
    public double hydrationDayTarget;

    @Key("sleepDayTarget")
    public long sleepDayTarget;

    @Key("businessVersion")
    public long businessVersion;

    /**
     * A null birth date stays null instead of being formatted, and a non-null one is written
     * without milliseconds. Gender code 0 becomes "male" and every other code becomes "female".
     * For example, code 2 goes out as female and comes back as 1.
     */
    public static UserProfileForm fromUserProfile(PersonalProfile entity) {
        UserProfileForm ret = new UserProfileForm();

        ret.birthDate = entity.birthDate != null ? org.codehaus.jackson.map.util.ISO8601Utils.format(entity.birthDate) : null;
        ret.gender = entity.gender == 0 ? "male" : "female";
        ret.height = entity.height;

        ret.strideLength = entity.strideLength;
        ret.strideLengthRun = entity.strideLengthRun;

        ret.pedometerDayDistanceTarget = entity.pedometerDayDistanceTarget;
        ret.pedometerDayStepTarget = entity.pedometerDayStepTarget;
        ret.calorieDayTarget = entity.calorieDayTarget;
        ret.hydrationDayTarget = entity.hydrationDayTarget;

        ret.calorieInDayTarget = entity.calorieInDayTarget;
        ret.sleepDayTarget = entity.sleepDayTarget;

        ret.heartRateMax = entity.heartRateMax;
        ret.heartRateRest = entity.heartRateRest;
        ret.volumeOxygenMax = entity.volumeOxygenMax;

        ret.businessVersion = entity.businessVersion;

        return ret;
    }

    /**
     * Overwrites the entity's mapped fields in place. Only the exact string "male" gives gender 0;
     * "female", any other text and null all give 1. A null birthDate clears the entity's birth
     * date.
     */
    public static void copyToUserProfile(UserProfileForm form, PersonalProfile entity) {
        entity.birthDate = form.birthDate != null ? org.codehaus.jackson.map.util.ISO8601Utils.parse(form.birthDate) : null;
        entity.gender = "male".equals(form.gender) ? 0 : 1;
        entity.height = form.height;

        entity.strideLength = form.strideLength;
        entity.strideLengthRun = form.strideLengthRun ;

        entity.pedometerDayDistanceTarget = form.pedometerDayDistanceTarget;
        entity.pedometerDayStepTarget = form.pedometerDayStepTarget;
        entity.calorieDayTarget = form.calorieDayTarget;
        entity.hydrationDayTarget = form.hydrationDayTarget;

        entity.calorieInDayTarget = form.calorieInDayTarget;
        entity.sleepDayTarget = form.sleepDayTarget;

        entity.heartRateMax = form.heartRateMax;
        entity.heartRateRest = form.heartRateRest;
        entity.volumeOxygenMax = form.volumeOxygenMax;

        entity.businessVersion = form.businessVersion;
    }
}
