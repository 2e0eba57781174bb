package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.b.p;

/**
 * Paging fields shared by the typed page forms that extend this class.
 */
public class PageForm extends com.google.api.client.json.b {
    @p(a = "number")
    public long number;
    @p(a = "size")
    public long size;

    @p(a = "totalElements")
    public long totalElements;
    @p(a = "totalPages")
    public long totalPages;

}
