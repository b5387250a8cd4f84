// Stand-in for the Flurry SDK's agent: records sessions and logged events in memory and hands
// out one AppCircle. Not the real SDK.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    /** Api key of the open session, null when none is open. */
    public static String sessionApiKey;
    public static int sessionCount;
    public static String userId;
    public static String catalogIntentName;
    public static boolean logEnabled;
    public static boolean appCircleEnabled;
    public static final List<Event> events = new ArrayList<Event>();
    private static final AppCircle appCircle = new AppCircle();

    public static class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    public static void enableAppCircle() {
        appCircleEnabled = true;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /**
     * Always the same object; its offers stay empty until enableAppCircle.
     */
    public static AppCircle getAppCircle() {
        return appCircle;
    }

    public static void logEvent(String eventName) {
        events.add(new Event(eventName, new HashMap<String, String>()));
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        events.add(new Event(eventName, new HashMap<String, String>(parameters)));
    }

    public static void setCatalogIntentName(String name) {
        catalogIntentName = name;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void onStartSession(Context context, String apiKey) {
        sessionApiKey = apiKey;
        sessionCount++;
    }

    public static void onEndSession(Context context) {
        sessionApiKey = null;
    }
}
