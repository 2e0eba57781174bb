package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.b.p;

/**
 * "water" maps to waterOunces, "food" to foodDescription and "meal" to mealDescription. date is
 * primitive and defaults to 0. The other numeric fields stay null when absent.
 */
public class NutritionData extends com.google.api.client.json.b {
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
    @p(a = "calories")
    public Double calories;
    @p(a = "carbohydrates")
    public Double carbohydrates;
    @p(a = "fat")
    public Double fat;
    @p(a = "fiber")
    public Double fiber;
    @p(a = "sodium")
    public Double sodium;
    @p(a = "water")
    public Integer waterOunces;
    @p(a = "protein")
    public Double protein;
    @p(a = "food")
    public String foodDescription;
    @p(a = "meal")
    public String mealDescription;

    /**
     * Every new instance starts with type "Nutrition". Parsed JSON or a caller can overwrite it.
     */
    public NutritionData() {
        super();
        this.type = "Nutrition";
    }

    @Override
    public com.google.api.client.json.b set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private NutritionData setField(String fieldName, Object value) {
        return (NutritionData)super.set(fieldName, value);
    }

}
