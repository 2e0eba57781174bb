/*
 * Holds shared image loader settings: one set of display options, and one listener that fades an
 * image in the first time each URI finishes loading while the process runs. Both are built once in
 * the static initializer and shared by every user.
 */
package com.torrolix.and.gliderun.view.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.torrolix.and.gliderun.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ImageDisplayConfig {

    public static DisplayImageOptions displayOptions;
    public static ImageLoadingListener fadeListener;

    static {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The same empty drawable is shown while loading, for an empty URI, and on failure.
        builder.showImageOnLoading(R.drawable.empty);
        builder.showImageForEmptyUri(R.drawable.empty);
        builder.showImageOnFail(R.drawable.empty);

        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // The plain displayer shows the bitmap without animation, leaving the fade to the listener
        // so it can skip URIs already shown.
        builder.displayer(new SimpleBitmapDisplayer());

        displayOptions = builder.build();
        fadeListener = new FadeInImageListener();
    }

    /**
     * Animates an image view the first time a given URI is loaded into it.
     */
    static final class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Shared by all listener instances, this list only grows, with one entry per URI that has
         * faded in, and contains scans it from start to end.
         */
        static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

        private FadeInImageListener() {

        }

        @Override
        public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            if (bitmap != null) {
                // view must be an ImageView, or the cast throws.
                ImageView imageView = (ImageView) view;
                if (!shownUris.contains(imageUri)) {
                    // 500 is the fade duration in milliseconds.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    shownUris.add(imageUri);
                }
            }
        }

    }

}
