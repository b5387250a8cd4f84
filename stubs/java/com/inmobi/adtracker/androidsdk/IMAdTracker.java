// Stand-in for the InMobi ad tracker's session singleton: records the open session.
// Not the real SDK.
package com.inmobi.adtracker.androidsdk;

import android.content.Context;

public class IMAdTracker {
    private static final IMAdTracker instance = new IMAdTracker();

    /** App id of the open session, or null when no session is open. */
    public static String sessionAppId;

    /** Number of sessions started in this process. */
    public static int startedSessions;

    public static IMAdTracker getInstance() {
        return instance;
    }

    public synchronized void startSession(Context context, String appId) {
        sessionAppId = appId;
        startedSessions++;
    }

    public synchronized void stopSession() {
        sessionAppId = null;
    }
}
