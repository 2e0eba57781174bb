package com.torrolix.and.gliderun.domain.service.net;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torrolix.and.gliderun.domain.entity.Track;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.StringUtils;

public class WalkJogRunClient extends BaseHttpClient {
    final static String TAG = "d";

    /**
     * The distance parameter is sent only when positive, converted from kilometres to miles.
     */
    public final void fetchNearbyRoutes(double lat, double lng, double distanceKm, AsyncHttpResponseHandler responseHandler) {
        String path = "routes.cfm";
        RequestParams requestParams = new RequestParams();
        requestParams.put("lat", String.valueOf(lat));
        requestParams.put("lg", String.valueOf(lng));
        if (distanceKm > 0) {
            requestParams.put("dist", String.valueOf(DistanceUnit.toUnit(DistanceUnit.fromUnit(distanceKm, DistanceUnit.Km), DistanceUnit.mile)));
        }

        client.post(AppSettings.getString2("walkjogrun_url", "http://m.walkjogrun.net/") + path, requestParams, responseHandler);
    }

    /**
     * Matches the provider name or any provider URL containing the name. A null URL counts as no
     * match.
     */
    public static boolean isWalkJogRun(Track track) {
        return TrackDataProvider.external_walkjogrun.equals(track.getDataProvider()) || ((track.getDataProviderUrl() != null) && track.getDataProviderUrl().contains("walkjogrun"));
    }

    /**
     * Returns the text after "rid=" up to the next "&" or the end, so "?rid=123&x=1" gives "123".
     * The URL must not be null.
     */
    public static String extractRouteId(Track track) {
        String url = track.getDataProviderUrl();
        int startIdx = StringUtils.indexAfter(url, "rid=", 0);
        int endIdx = url.indexOf("&", startIdx);

        return url.substring(startIdx, endIdx > 0 ? endIdx : url.length());
    }

    public final void exportGpx(Track track, AsyncHttpResponseHandler responseHandler) {
        responseHandler.setUseSynchronousMode(true);
        String rid = extractRouteId(track);
        String path = "functions/exportGPX.cfm";

        RequestParams requestParams = new RequestParams();
        requestParams.put("rt", rid);

        // The export request goes through handler, not client.
        handler.post(AppSettings.getString2("walkjogrun_url", "http://www.walkjogrun.net/") + path, requestParams, responseHandler);
    }
}
