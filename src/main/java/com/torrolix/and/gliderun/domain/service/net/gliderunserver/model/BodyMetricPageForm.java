/*
 * Page of body metrics: PageForm's counters plus a "content" list that starts empty.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class BodyMetricPageForm extends PageForm {
    @Key("content")
    private List<BodyMetricForm> content = new ArrayList<BodyMetricForm>();

}
