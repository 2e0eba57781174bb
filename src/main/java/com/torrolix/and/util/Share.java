/*
 * Starts share activities from any Context: either a plain-text email to one recipient or a
 * multi-file send through a chooser. Both add FLAG_ACTIVITY_NEW_TASK so a non-Activity context can
 * launch them. Both catch any failure, such as no app handling the intent, log it and return false
 * instead of throwing.
 */
package com.torrolix.and.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class Share {

    private static final String TAG = Share.class.getSimpleName();

    public static boolean sendEmail(String addressTo, String subject, CharSequence text, Context context) {
        boolean result;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // EXTRA_EMAIL takes a String array, even for a single recipient.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { addressTo });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            Logs.logFormattedError(TAG, "doEmailSend", e);
            result = false;
        }
        return result;
    }

    
    public static boolean shareMultiple(CharSequence subject, CharSequence text, ArrayList<Uri> uris, Context context) {
        boolean result;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/x-java-properties");       
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The URIs travel as EXTRA_STREAM, which the receiving app reads.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The chooser is a separate intent and is the one actually started, so it needs the
            // new-task flag as well.
            Intent share = Intent.createChooser(intent, "Choose share app");
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(share);
            result = true;
        } catch (Exception e) {
            Logs.logFormattedError(TAG, "doEmailSend", e);
            result = false;
        }
        return result;
    }
}
