/*
 * Shared compile-time values for the SDK: its version string, log levels, the boot intent action,
 * keys read from the manifest metadata bundle, and HTTP settings for API calls.
 */
package galnofen.android.core;

public class Constants {
    
    public static final String SDK_VERSION = "2.2.1";
    
    /**
     * Passed to Logger.setLogLevel through Galnofen.setLogLevel. Error is listed first and Trace
     * last.
     */
    public static enum LogLevel {
        Error,
        Warning,
        Info,
        Debug,
        Trace
    }
    
    public static final class INTENT {
        public static final String ACTION_BOOT = "galnofen.android.core.intent.action.BOOT";
    }
    
    public static final class METADATA {
        public static final String KEY_APIKEY = "galnofen.android.apiKey";
        public static final String KEY_CONF = "galnofen.android.config";
        /**
         * GalnofenContextImpl.getRunMode reads this key: "testing" gives TEST, "debug" gives
         * DEBUG, and a missing key or any other value gives PRODUCTION.
         */
        public static final String KEY_MODE = "galnofen.android.mode";
        public static final String KEY_CONF_CLASS = "galnofen.android.config.class";
    }
    
    public static final class API {
        public static final class HTTP {
            /**
             * Connect and socket timeouts are in milliseconds, so 3000 is three seconds and 5000
             * is five.
             */
            public static final int CONN_TIMEOUT_MILLIS = 3000;
            public static final int SOCK_TIMEOUT_MILLIS = 5000;
            
            public static final int DEFAULT_RETEY_TIMES = 3;
            public static final int DEFAULT_RETRY_DECREMENT = 1;
            public static final int DEFAULT_RETEY_INTERVAL_MILLIS = 3000;
            
            public final static String SERVER_LOCATION = "https://sdk-server.example/api/commands/";
            
            public static final int MAX_ERROR_HISTORY = 3;
            
            public final static long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;

        }
    }
    
}
