// Stand-in for the OpenUDID manager: makes a random id once, keeps it in the app's
// SharedPreferences and hands it back on every later sync. Not the real library.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID;

    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            // 64 random bits as 16 hex characters.
            id = String.format("%016x", new SecureRandom().nextLong());
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        openUDID = id;
    }

    public static boolean isInitialized() {
        return openUDID != null;
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
