/*
 * Paging counters shared by the page forms; a key absent from the reply leaves its long at 0.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;

public class PageForm extends com.google.api.client.json.GenericJson {
    @Key("number")
    public long number;
    @Key("size")
    public long size;

    @Key("totalElements")
    public long totalElements;
    @Key("totalPages")
    public long totalPages;

}
