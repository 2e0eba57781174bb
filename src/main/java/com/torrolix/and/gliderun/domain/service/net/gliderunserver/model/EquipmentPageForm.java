/*
 * Page of equipment: PageForm's counters plus a "content" list that starts empty.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class EquipmentPageForm extends PageForm {
    @Key("content")
    private List<EquipmentForm> content = new ArrayList<EquipmentForm>();

}
