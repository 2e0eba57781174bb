/*
 * JSON model for one body-measurement entry: height, weight, body water, muscle, fat, bone mass
 * and BMI, plus source identifiers and a date. set is routed through a private cast helper so that
 * it returns this type.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;

public class PersonalMeasurementData extends com.google.api.client.json.GenericJson {
    @Key("providerType")
    public String providerType;
    @Key("sourceId")
    public String sourceId;
    @Key("taskId")
    public String taskId;
    @Key("type")
    public String type;
    /**
     * date is a primitive long, so it is written as 0 when unset, while null Double fields are
     * omitted.
     */
    @Key("date")
    public long date;
    @Key("height")
    public Double height;
    @Key("weight")
    public Double weight;
    /**
     * Two body-water keys: "bodyWater" feeds the field named as a percentage and "bodyWaterKg"
     * feeds the mass field.
     */
    @Key("bodyWater")
    public Double bodyWaterPercent;
    @Key("bodyWaterKg")
    public Double bodyWaterKg;
    @Key("muscleMass")
    public Double muscleMass;
    @Key("fatRatio")
    public Double fatRatio;
    @Key("fatFreeMass")
    public Double fatFreeMass;
    @Key("fatMassWeight")
    public Double fatMassWeight;
    @Key("boneMass")
    public Double boneMass;
    @Key("bmi")
    public Double bmi;

    public PersonalMeasurementData() {
        super();
        this.type = "Nutrition";
    }

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private PersonalMeasurementData setField(String fieldName, Object value) {
        return (PersonalMeasurementData)super.set(fieldName, value);
    }

}
