/*
 * Receives a route image URL through the result callback and, when the URL is non-empty, shows it
 * in one row's ImageView. It loads the image with the app image loader, the shared display options
 * and the fade listener.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.widget.ImageView;

import com.torrolix.and.gliderun.view.util.ImageDisplayConfig;
import com.torrolix.and.util.ResultListener;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.ViewUtils;

final class RouteImageListener
        implements ResultListener {

    final RoutesSearchAdapter adapter;
    final ImageView imageView;

    RouteImageListener(RoutesSearchAdapter adapter, ImageView imageview) {
        super();
        this.adapter = adapter;
        imageView = imageview;
    }

    @Override
    public final void onResult(Object obj) {
        // The result must be a String; any other type throws ClassCastException here.
        String url = (String) obj;
        if (StringUtils.isNotEmpty(url)) {
            ViewUtils.getImageLoader(adapter.getContext()).displayImage(url, imageView, ImageDisplayConfig.displayOptions, ImageDisplayConfig.fadeListener);
        }
    }
}
