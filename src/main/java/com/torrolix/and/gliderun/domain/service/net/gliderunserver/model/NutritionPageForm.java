package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.b.p;

import java.util.ArrayList;
import java.util.List;

/**
 * Page of nutrition entries. The content list starts empty rather than null.
 */
public class NutritionPageForm extends PageForm {
    @p(a = "content")
    private List<NutritionForm> content = new ArrayList<NutritionForm>();
}
