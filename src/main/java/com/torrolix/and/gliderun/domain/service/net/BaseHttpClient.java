package com.torrolix.and.gliderun.domain.service.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

/**
 * Each instance creates its own client and handler, which subclasses use directly.
 */
public class BaseHttpClient {
    protected AsyncHttpClient client;
    protected SyncHttpClient handler;

    public BaseHttpClient() {
        client = new AsyncHttpClient();
        handler = new SyncHttpClient();
    }

    public final void post(String url, RequestParams requestParams, AsyncHttpResponseHandler responseHandler) {
        client.post(url, requestParams, responseHandler);
    }
}
