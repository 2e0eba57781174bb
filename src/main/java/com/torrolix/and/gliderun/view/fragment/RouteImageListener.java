package com.torrolix.and.gliderun.view.fragment;

import android.widget.ImageView;

import com.torrolix.and.gliderun.view.util.ImageDisplayConfig;
import com.torrolix.and.util.ResultListener;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.ViewUtils;

/**
 * Receives a route image URL for one list row and shows it in that row's image view.
 */
final class RouteImageListener
        implements ResultListener {

    final RoutesSearchAdapter this$1;
    final ImageView val$imageView;

    RouteImageListener(RoutesSearchAdapter adapter, ImageView imageview) {
        super();
        this$1 = adapter;
        val$imageView = imageview;
    }

    @Override
    public final void onResult(Object obj) {
        String url = (String) obj;
        // An empty or missing URL leaves the image view as it was.
        if (StringUtils.isNotEmpty(url)) {
            ViewUtils.getImageLoader(this$1.getContext()).displayImage(url, val$imageView, ImageDisplayConfig.displayOptions, ImageDisplayConfig.fadeListener);
        }
    }
}
