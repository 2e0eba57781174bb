/*
 * Shows Android toasts against the application held in ApplicationHolder. The post variants hand
 * the work to the main looper so they can be called from any thread, while showToastNow and
 * showToast(String) run on the calling thread. Failures while creating or showing a toast are
 * caught and logged rather than thrown.
 */
package com.torrolix.and.view.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.util.Logs;

public class Toaster {

    private static final String tag = "d";

    public static void postToast(String msg) {
        postToast(msg, Toast.LENGTH_SHORT);
    }

    public static void postToast(final String msg, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                showToastNow(msg, duration);
            }
        });

    }

    public static void showToast(final String msg) {
        showToastNow(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Despite the name, this posts to the main looper through showResourceToast instead of showing
     * immediately.
     */
    public static void showToast(final int resourceId) {
        showResourceToast(resourceId, Toast.LENGTH_SHORT);
    }

    public static void showResourceToast(final int resourceId, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    Toast.makeText(ApplicationHolder.application, resourceId, duration).show();
                } catch (Exception e) { //NOPMD
                    Logs.logFormattedError(tag, "showToast", e);
                }
            }
        });

    }

    /**
     * Runs on the caller's thread; an exception from a thread that can't show a toast is logged,
     * not thrown.
     */
    public static void showToastNow(final String msg, final int duration) {
        try {
            Toast.makeText(ApplicationHolder.application, msg, duration).show();
        } catch (Exception e) { //NOPMD
            Logs.logFormattedError(tag, "showToast", e);
        }
    }
}
