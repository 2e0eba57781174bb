/*
 * Id and businessVersion of one record: the entries that SummaryPageForm.putVersions gathers into
 * a map.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class SummaryForm implements Serializable {
    @Key("id") public String id;
    @Key("businessVersion") public long businessVersion;
}
