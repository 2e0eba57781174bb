/*
 * A page of id and version summaries; putVersions adds each entry to a map the caller supplies, so
 * several pages can merge into one map.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SummaryPageForm extends PageForm {
    @Key("content") public List<SummaryForm> content = new ArrayList<>();

    /**
     * Duplicate ids overwrite in content order: "a"→3 and then "a"→5 leaves 5 in the map.
     */
    public static void putVersions(SummaryPageForm summaryPageForm, Map<String, Long> versions){
        for (SummaryForm summaryForm : summaryPageForm.content) {
            versions.put(summaryForm.id, summaryForm.businessVersion);
        }
    }
}
