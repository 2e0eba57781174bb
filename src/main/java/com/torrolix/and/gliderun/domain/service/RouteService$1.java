package com.torrolix.and.gliderun.domain.service;

import com.b.a.a.d;

/**
 * Download response handler; the download flag is cleared on both success and failure.
 */
public final class RouteService$1 extends d {
    final RouteService service;

    public RouteService$1(RouteService service) {
        super();
        this.service = service;
    }

    @Override
    public final void a(int statusCode, byte[] response, Throwable error) {
        String tag = RouteService.logTag;
        Object[] objArr = new Object[1];
        objArr[0] = statusCode;
        this.service.downloading.set(false);
    }

    @Override
    public final void a(int statusCode, byte[] response) {
        String text = new String(response);
        String tag = RouteService.logTag;
        Object[] objArr = new Object[2];
        objArr[0] = statusCode;
        objArr[1] = text;
        this.service.downloading.set(false);
    }

}
