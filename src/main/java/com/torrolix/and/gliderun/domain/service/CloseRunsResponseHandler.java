/*
 * Ends a RouteService download by setting its shared downloading flag back to false.
 */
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
        // Cleared on failure as well, so an error does not leave the flag set.
        this.service.downloading.set(false);
    }

    @Override
    public final void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
        String text = new String(response);
        // Cleared after the body is read, whatever the status code.
        this.service.downloading.set(false);
    }

}
