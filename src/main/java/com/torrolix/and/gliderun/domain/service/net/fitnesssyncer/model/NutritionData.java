/*
 * JSON model for one nutrition entry: source identifiers, a date, and amounts for each nutrient.
 * set is routed through a private cast helper so that it returns this type.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;

public class NutritionData extends com.google.api.client.json.GenericJson {
    @Key("providerType")
    public String providerType;
    @Key("sourceId")
    public String sourceId;
    @Key("taskId")
    public String taskId;
    @Key("type")
    public String type;
    @Key("date")
    public long date;
    @Key("calories")
    public Double calories;
    @Key("carbohydrates")
    public Double carbohydrates;
    @Key("fat")
    public Double fat;
    @Key("fiber")
    public Double fiber;
    @Key("sodium")
    public Double sodium;
    /**
     * The JSON key "water" holds an Integer, unlike the Double nutrient fields.
     */
    @Key("water")
    public Integer waterOunces;
    @Key("protein")
    public Double protein;
    @Key("food")
    public String foodDescription;
    @Key("meal")
    public String mealDescription;

    /**
     * Presets type so that a new object carries that value in its JSON unless a caller overwrites
     * it.
     */
    public NutritionData() {
        super();
        this.type = "Nutrition";
    }

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private NutritionData setField(String fieldName, Object value) {
        return (NutritionData)super.set(fieldName, value);
    }

}
