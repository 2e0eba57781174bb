/*
 * Page of nutrition entries: PageForm's counters plus a "content" list that starts empty.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class NutritionPageForm extends PageForm {
    @Key("content")
    private List<NutritionForm> content = new ArrayList<NutritionForm>();
}
