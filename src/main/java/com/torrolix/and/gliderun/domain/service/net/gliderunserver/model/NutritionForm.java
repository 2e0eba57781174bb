/*
 * Maps one Nutrition entity to and from the JSON object exchanged with the server, with each @Key
 * giving the JSON field name. fromNutrition builds a new form from an entity, and copyToNutrition
 * writes a form's values into an existing entity. The date crosses the wire as ISO 8601 text, and
 * every other value is copied as it stands.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.entity.Nutrition;

import org.codehaus.jackson.map.util.ISO8601Utils;

import java.io.Serializable;

/**
 * Wire form of one nutrition entry. fromNutrition and copyToNutrition copy the same fields in
 * opposite directions.
 */
public class NutritionForm extends com.google.api.client.json.GenericJson implements Serializable {
    /**
     * Holds the entity's gliderunSyncId in both directions.
     */
    @Key("id")
    public String id;
    /**
     * ISO 8601 text, written by ISO8601Utils.format and read back by ISO8601Utils.parse in
     * copyToNutrition.
     */
    @Key("date")
    public String date;
    @Key("calories")
    public double calories;
    @Key("carbohydrates")
    public double carbohydrates;
    @Key("protein")
    public double protein;
    @Key("fat")
    public double fat;
    @Key("fiber")
    public double fiber;
    @Key("water")
    public double water;
    @Key("sodium")
    public double sodium;
    @Key("description")
    public String description;
    @Key("code")
    public String code;
    /**
     * Copied unchanged both ways, so the server and the entity see the same version number.
     */
    @Key("businessVersion")
    public long businessVersion;

    /**
     * Reads nutrition.date for formatting, so the entity needs a date set before this is called.
     */
    public static NutritionForm fromNutrition(Nutrition nutrition) {
        NutritionForm form = new NutritionForm();
        form.id = nutrition.gliderunSyncId;
        form.date = ISO8601Utils.format(nutrition.date);
        form.calories = nutrition.calories;
        form.carbohydrates = nutrition.carbohydrates;
        form.protein = nutrition.protein;
        form.fat = nutrition.fat;
        form.fiber = nutrition.fiber;
        form.water = nutrition.water;
        form.sodium = nutrition.sodium;
        form.description = nutrition.description;
        form.code = nutrition.code;
        form.businessVersion = nutrition.businessVersion;
        return form;
    }

    /**
     * Overwrites only the fields listed here and leaves the entity's other fields as they were.
     * source.date must be ISO 8601 text that ISO8601Utils.parse accepts.
     */
    public static void copyToNutrition(NutritionForm source, Nutrition nutrition) {
        nutrition.gliderunSyncId = source.id;
        nutrition.date = ISO8601Utils.parse(source.date);
        nutrition.calories = source.calories;
        nutrition.carbohydrates = source.carbohydrates;
        nutrition.protein = source.protein;
        nutrition.fat = source.fat;
        nutrition.fiber = source.fiber;
        nutrition.water = source.water;
        nutrition.sodium = source.sodium;
        nutrition.description = source.description;
        nutrition.code = source.code;
        nutrition.businessVersion = source.businessVersion;
    }
}
