package com.torrolix.and.gliderun.domain.service.net;

import com.b.a.a.j;
import com.b.a.a.n;

/**
 * Each instance creates its own client and handler, which subclasses use directly.
 */
public class BaseHttpClient {
    protected com.b.a.a.b client;
    protected n handler;

    public BaseHttpClient() {
        client = new com.b.a.a.b();
        handler = new n();
    }

    public final void post(String url, j requestParams, com.b.a.a.d responseHandler) {
        client.a(url, requestParams, responseHandler);
    }
}
