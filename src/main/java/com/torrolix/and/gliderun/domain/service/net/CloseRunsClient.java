package com.torrolix.and.gliderun.domain.service.net;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torrolix.and.util.AppSettings;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;

/**
 * Requests runs near a coordinate using a fixed zoom level of 12.
 */
public class CloseRunsClient extends BaseHttpClient {
    private static final String TAG = "b";

    public final void fetchCloseRuns(double lat, double lng, AsyncHttpResponseHandler responseHandler) {
        String url = AppSettings.getString2("favoriterun_url", "http://www.favoriterun.com/") + "route/show_close_runs";

        RequestParams requestParams = new RequestParams();
        requestParams.put("lat", String.valueOf(lat));
        requestParams.put("long", String.valueOf(lng));
        requestParams.put("zoom_level", "12");

        // The header marks the call as an XMLHttpRequest. Only its name and value are supplied,
        // and getElements returns null.
        Header[] h = new Header[1];
        h[0] = new Header() {
            @Override
            public final HeaderElement[] getElements() throws ParseException {
                return null;
            }

            @Override
            public final String getName() {
                return "X-Requested-With";
            }

            @Override
            public final String getValue() {
                return "XMLHttpRequest";
            }

        };

        client.get(null, url, h, requestParams, responseHandler);
    }
}
