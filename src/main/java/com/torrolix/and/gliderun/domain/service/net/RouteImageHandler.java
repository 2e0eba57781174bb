package com.torrolix.and.gliderun.domain.service.net;

import com.torrolix.and.gliderun.domain.entity.Track;
import com.torrolix.and.util.ResultListener;
import com.torrolix.and.util.StringUtils;

/**
 * Extracts a route image URL from an HTML response and resizes it to 128x128.
 */
public final class RouteImageHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
    final WalkJogRunClient client;

    final Track track;

    final int width;

    final int height;

    final ResultListener listener;


    public RouteImageHandler(WalkJogRunClient client, Track track, ResultListener listener) {
        this.client = client;
        this.track = track;
        width = 128;
        height = 128;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] returnHeaders) {

        String url = track.getDataProviderUrl();

        // The bytes are decoded with the platform default charset, and the first src="..." value
        // is taken as the image URL.
        String html = new String(returnHeaders);
        String prefix = "src=\"";
        int startIdx = StringUtils.indexAfter(html, prefix, 0);
        int endIdx = html.indexOf("\"", startIdx);
        if (!html.contains(prefix) || endIdx < 0) {
            return;
        }
        String imageUrl = html.substring(startIdx, endIdx);

        // Replaces the size value, for example size=400x300 becomes size=128x128. The value ends
        // at the next "&" or at the end of the URL.
        if (width > 0) {
            String sizePrefix = "size=";
            int sizeStartIdx = StringUtils.indexAfter(imageUrl, sizePrefix, 0);
            int sizeEndIdx = imageUrl.indexOf("&", sizeStartIdx);
            if (sizeEndIdx < 0) {
                sizeEndIdx = imageUrl.length();
            }
            imageUrl = imageUrl.substring(0, sizeStartIdx) + width + "x" + height + imageUrl.substring(sizeEndIdx);
        }

        if (StringUtils.isNotEmpty(imageUrl)) {
            listener.onResult(imageUrl);
        }
    }

    /**
     * Failures are not passed on, so the listener is called only on success.
     */
    @Override
    public final void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] returnHeaders, Throwable error) {
    }
}
