// Stand-in for the Tapjoy SDK's log switch: only remembers whether logging was enabled.
// Not the real SDK.
package com.tapjoy;

public class TapjoyLog {
    public static boolean loggingEnabled;

    public static void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }
}
