// Stand-in for the ODIN device id helper: the SHA-1 hex of Settings.Secure.ANDROID_ID.
// Not the real library.
package org.odinmobile.android;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ODIN {

    /**
     * Returns 40 lowercase hex characters, or null when the device has no ANDROID_ID.
     */
    public static String getODIN1(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest(androidId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
