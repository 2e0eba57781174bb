package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.b.p;

/**
 * "bodyWater" maps to bodyWaterPercent, a different key from "bodyWaterKg". date is primitive and
 * defaults to 0, and the other measurements stay null when absent.
 */
public class PersonalMeasurementData extends com.google.api.client.json.b {
    @p(a = "providerType")
    public String providerType;
    @p(a = "sourceId")
    public String sourceId;
    @p(a = "taskId")
    public String taskId;
    @p(a = "type")
    public String type;
    @p(a = "date")
    public long date;
    @p(a = "height")
    public Double height;
    @p(a = "weight")
    public Double weight;
    @p(a = "bodyWater")
    public Double bodyWaterPercent;
    @p(a = "bodyWaterKg")
    public Double bodyWaterKg;
    @p(a = "muscleMass")
    public Double muscleMass;
    @p(a = "fatRatio")
    public Double fatRatio;
    @p(a = "fatFreeMass")
    public Double fatFreeMass;
    @p(a = "fatMassWeight")
    public Double fatMassWeight;
    @p(a = "boneMass")
    public Double boneMass;
    @p(a = "bmi")
    public Double bmi;

    /**
     * Starts with type "Nutrition", the same value NutritionData uses. Parsed JSON or a caller can
     * overwrite it.
     */
    public PersonalMeasurementData() {
        super();
        this.type = "Nutrition";
    }

    @Override
    public com.google.api.client.json.b set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private PersonalMeasurementData setField(String fieldName, Object value) {
        return (PersonalMeasurementData)super.set(fieldName, value);
    }

}
