/*
 * JSON form for one equipment item. It is converted to and from the Equipment entity by two static
 * methods that copy the same five fields in opposite directions, including the sync id and
 * business version.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.entity.Equipment;

import java.io.Serializable;

public class EquipmentForm extends com.google.api.client.json.GenericJson implements Serializable {
    @Key("id")
    public String id;

    @Key("weight")
    public double weight;

    @Key("wheelPerimeter")
    public double wheelPerimeter;

    @Key("name")
    public String name;

    @Key("businessVersion")
    public long businessVersion;

    /**
     * Builds a new form from the entity, reading id from gliderunSyncId; the values are copied as
     * they are.
     */
    public static EquipmentForm fromEquipment(Equipment e) {
        EquipmentForm form = new EquipmentForm();
        form.id = e.gliderunSyncId;
        form.weight = e.weight;

        form.name = e.name;
        form.wheelPerimeter = e.wheelPerimeter;
        form.businessVersion = e.businessVersion;
        return form;
    }

    /**
     * Overwrites all five mapped fields on the target, so a null source id clears the entity's
     * sync id.
     */
    public static void copyToEquipment(EquipmentForm source, Equipment target) {
        target.gliderunSyncId = source.id;
        target.weight = source.weight;
        target.name = source.name;
        target.wheelPerimeter = source.wheelPerimeter;
        target.businessVersion = source.businessVersion;
    }

}
