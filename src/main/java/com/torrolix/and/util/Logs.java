/*
 * Global logging switches and helpers. The three log helpers write at error priority and stop only
 * when loggingEnabled is false.
 */
package com.torrolix.and.util;

import android.util.Log;

public final class Logs {

    public static boolean verboseEnabled;
    public static boolean infoEnabled    = true;
    public static boolean warnEnabled    = true;
    public static boolean errorEnabled   = true;
    public static boolean loggingEnabled = true;

    public static void logFormatted(String tag, String msg, Object... args) {
        if (!loggingEnabled) {
            return;
        }

        try {
            // If the pattern and the arguments do not match, String.format throws. The raw pattern
            // is then logged together with that formatting exception.
            Log.e(tag, String.format(msg, args));
        } catch (Exception e) {
            Log.e(tag, msg, e);
        }
    }

    public static void logFormattedError(String tag, String msg, Throwable tr, Object... args) {
        if (!loggingEnabled) {
            return;
        }

        try {
            // On a formatting failure this logs the formatting exception in place of tr, so the
            // original throwable is not printed.
            Log.e(tag, String.format(msg, args), tr);
        } catch (Exception e) {
            Log.e(tag, msg, e);
        }
    }

    public static void logException(String tag, Throwable tr) {
        if (!loggingEnabled) {
            return;
        }

        Log.e(tag, tr.getMessage(), tr);
    }

    public static void logTrack() {
        try {
            throw new Exception("track");
        } catch (Exception e) {
            //NOOP
        }
    }

}
