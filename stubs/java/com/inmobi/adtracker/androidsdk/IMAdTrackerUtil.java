// Stand-in for the InMobi ad tracker's utility class: keeps the chosen log level.
// Not the real SDK.
package com.inmobi.adtracker.androidsdk;

public class IMAdTrackerUtil {

    public enum LOG_LEVEL {
        DEBUG, NONE
    }

    /** The level last set, NONE until set. */
    public static LOG_LEVEL logLevel = LOG_LEVEL.NONE;

    public static void setLogLevel(LOG_LEVEL level) {
        logLevel = level;
    }
}
