// Stand-in for the SmartMad (Madhouse) ad SDK's setup class: keeps the application id.
// Not the real SDK.
package com.madhouse.android.ads;

import android.content.Context;

public class AdManager {
    /** The application id last set, or null. */
    public static String applicationId;

    public static void setApplicationId(Context context, String appId) {
        applicationId = appId;
    }
}
