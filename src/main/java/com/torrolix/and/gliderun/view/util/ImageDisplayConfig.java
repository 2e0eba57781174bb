package com.torrolix.and.gliderun.view.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.d.a.b.c_2;
import com.torrolix.and.gliderun.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds shared image loading options and the fade-in listener once, at class load.
 */
public final class ImageDisplayConfig {

    public static c_2 displayOptions;
    public static com.d.a.b.f.a fadeListener;

    static {
        c_2.a builder = new c_2.a();
        builder.a = R.drawable.empty;
        builder.b = R.drawable.empty;
        builder.c = R.drawable.empty;

        builder.h = true;
        builder.i = true;
        builder.q = new com.d.a.b.c.c();

        displayOptions = builder.a();
        fadeListener = new FadeInImageListener();
    }

    /**
     * Animates an image view the first time a given URI is loaded into it.
     */
    static final class FadeInImageListener extends com.d.a.b.f.c {

        /**
         * Static and shared by every listener instance. Entries are only ever added, so each URI
         * fades at most once per process.
         */
        static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

        private FadeInImageListener() {

        }

        @Override
        public final void a(String imageUri, View view, Bitmap bitmap) {
            // A failed load with no bitmap is neither animated nor recorded, so a later successful
            // load still fades.
            if (bitmap != null) {
                ImageView imageView = (ImageView) view;
                if (!shownUris.contains(imageUri)) {
                    com.d.a.b.c.b.a(imageView, 500);
                    shownUris.add(imageUri);
                }
            }
        }

    }

}
