package com.torrolix.and.util.payload;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The developer payload sent with a purchase request: a digest of this install's id and the app's key. */
public final class PayloadBuilder {

    public static String build(String publicKey, String uniqueId) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(uniqueId.getBytes(Charset.forName("UTF-8")));
        digest.update(publicKey.getBytes(Charset.forName("UTF-8")));
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }
}
