package com.torrolix.and.gliderun.domain.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Download response handler; the download flag is cleared on both success and failure.
 */
public final class CloseRunsResponseHandler extends AsyncHttpResponseHandler {
    final RouteService service;

    public CloseRunsResponseHandler(RouteService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] response, Throwable error) {
        String tag = RouteService.logTag;
        Object[] objArr = new Object[1];
        objArr[0] = statusCode;
        this.service.downloading.set(false);
    }

    @Override
    public final void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
        String text = new String(response);
        String tag = RouteService.logTag;
        Object[] objArr = new Object[2];
        objArr[0] = statusCode;
        objArr[1] = text;
        this.service.downloading.set(false);
    }

}
