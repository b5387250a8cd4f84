/*
 * Static helpers shared by the SDK. The static sandbox and development flags decide whether
 * logging happens and which base URL and environment name are returned. Set them before building
 * URLs or file names, since TrackingSender puts the environment name into its file names. The
 * class also builds signed query strings using SHA-256 hex, formats and parses dates in one fixed
 * pattern and zone, and reports facts about the device and the app. The file helpers use
 * SdkConfig.context and swallow every failure, so readFile returns null both for a missing file
 * and for an error.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.UUID;

public final class AppDriverUtil {
    /**
     * Both flags default to false, which gives production URLs and silent logs; in every branch
     * below, development is checked before sandbox.
     */
    private static Boolean sandbox = false;
    private static Boolean development = false;
    /**
     * Cache for getAppVersion; an empty string means it has not been computed yet.
     */
    private static String appVersion = "";

    static void setSandbox(Boolean value) {
        sandbox = value;
    }

    static void setDevelopment(Boolean value) {
        development = value;
    }

    /**
     * telManager must not be null; a null device id comes back as an empty string.
     */
    public static String getDeviceId(TelephonyManager telManager) {

        String deviceId = nullToEmpty(telManager.getDeviceId());
        return deviceId;
    }

    /**
     * Returns true when a process named busybox can be started, meaning the executable was found;
     * exec throws IOException when it cannot be started. The started process is not waited on.
     */
    public static boolean hasBusybox() {
        try {
            Runtime.getRuntime().exec("busybox");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Debug output depends on development, while logInfo, logError and logException depend on
     * sandbox, so development alone shows only these debug lines.
     */
    static void logDebug(String tag, String message) {
        if (development) {
            Log.i(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (sandbox) {
            Log.i(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (sandbox) {
            Log.e(tag, message);
        }
    }

    /**
     * Only the exception's toString is logged, not its stack trace.
     */
    public static void logException(String tag, String message, Throwable e) {
        if (sandbox) {
            Log.e(tag, (message+": "+e.toString()));
        }
    }

    /**
     * For each entry in sorted key order, appends "name=encodedValue&", then "digest=" and the
     * SHA-256 hex of every raw value followed by ";", with the key at the end. Example: {a:"x y",
     * b:"z"} with key K gives "a=x+y&b=z&digest=" + sha256Hex("x y;z;K"). Names are not
     * URL-encoded, and every value must be a String.
     */
    public static String buildSignedQuery(SortedMap params,
                                          String key) {
        StringBuilder sb = new StringBuilder();
        StringBuilder digestSource = new StringBuilder();

        Iterator iter = params.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            sb.append(name);
            sb.append("=");
            try {
                // If encoding fails, the name and "=" are already written and only the value is
                // missing from the query, but the digest below still includes it.
                sb.append(URLEncoder.encode((String) params.get(name), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                AppDriverUtil.logException("AppDriverUtil",
                        "makeSignedParamString", e);
            }
            sb.append("&");
            // The digest is computed over the unencoded values, so the order of the map's keys
            // fixes the order of the values in the hash.
            digestSource.append((String) params.get(name));
            digestSource.append(";");
        }

        digestSource.append(key);
        String digest = sha256Hex(digestSource.toString());
        sb.append("digest=");
        sb.append(digest);
        return sb.toString();
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each of the 32 digest
     * bytes as two lowercase hex digits, giving 64 characters.
     */
    public static String sha256Hex(String message) {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            logException("AppDriverUtil", "sha256ToHexString", e);
        }
        StringBuilder sb = new StringBuilder();
        mDigest.update(message.getBytes());
        byte[] digest = mDigest.digest();
        int len = digest.length;
        for (int i = 0; i < len; i++) {
            // Masking turns a negative byte such as -1 into 255, which prints as "ff"; without the
            // mask toHexString would give "ffffffff".
            int v = digest[i] & 0xff;
            String hexString = Integer.toHexString(v);
            // Pads values below 16, so byte 0x0a prints as "0a" and every byte takes exactly two
            // characters.
            if (hexString.length() == 1) {
                sb.append("0");
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * The returned base ends with "/", so callers append the path directly.
     */
    public static String getBaseUrl() {
        String baseUrl;
        if (development) {
            baseUrl = "http://192.168.50.38/";
        } else if (sandbox) {
            baseUrl = "https://sandbox.tracking.example/";
        } else {
            baseUrl = "https://tracking.example/";
        }
        return baseUrl;
    }

    /**
     * Uses the same order of checks as getBaseUrl; in sandbox it returns an empty string, so the
     * URL a caller builds starts with the path alone.
     */
    static String getGyroBaseUrl() {
        String baseUrl;
        if (development) {
            baseUrl = "http://192.168.50.38/";
        } else if (sandbox) {
            baseUrl = "";
        } else {
            baseUrl = "https://gyro.tracking.example/";
        }
        return baseUrl;
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
     * pattern carries no zone offset, so text only round-trips if formatDate and parseDate both
     * come through here.
     */
    private static DateFormat createDateFormat() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(java.util.TimeZone.getTimeZone("JST"));
        return formatter;
    }

    public static String formatDate(final Date date) {
        return createDateFormat().format(date);
    }

    /**
     * Returns null when the text does not match the pattern, so callers must check the result.
     */
    static Date parseDate(String dateString) {
        Date date =  null;

        try {
            date = createDateFormat().parse(dateString);
        } catch (ParseException e) {
            AppDriverUtil.logException("AppDriverUtil",
                    "convertStringToDate", e);
        }
        return date;
    }

    static String nullToEmpty(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * A random UUID in its 36-character text form.
     */
    static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * TrackingSender puts this name into its file names, so records from different environments
     * never share a file.
     */
    static String getEnvironmentName() {
        String environmentName;
        if (development) {
            environmentName = "development";
        } else if (sandbox) {
            environmentName = "sandbox";
        } else {
            environmentName = "production";
        }
        return environmentName;
    }

    /**
     * Returns false when there is no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connected = activeNetwork.isConnected();
        }
        return connected;
    }

    /**
     * Only the exact release string "1.6" is rejected; every other value is reported as supported.
     */
    public static boolean isOsVersionSupported() {
        String os_version = android.os.Build.VERSION.RELEASE;
        AppDriverUtil.logInfo("AppDriverUtil", "OS version : " + os_version);
        if (os_version.equals("1.6")) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Computed once and cached as "versionName-versionCode", for example "1.2-12", or "not
     * defined" when versionName is null. If the context is null or the package lookup fails, the
     * cache stays empty and the lookup is tried again on the next call.
     */
    public static String getAppVersion() {
        if (appVersion.length() == 0) {
            try {
                PackageInfo packageInfo = SdkConfig.context.getPackageManager()
                        .getPackageInfo(SdkConfig.context.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (packageInfo.versionName != null) {
                    StringBuilder sb = new StringBuilder(packageInfo.versionName);
                    sb.append("-");
                    sb.append(packageInfo.versionCode);
                    appVersion = sb.toString();
                } else {
                    appVersion = "not defined";
                }
            } catch (NullPointerException e) {
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return appVersion;
    }

    /**
     * Replaces the whole content of the app-private file. Every failure is swallowed, so callers
     * cannot tell whether the write happened.
     */
    static void writeFile(String fileName, String content) {
        try {
            FileOutputStream fos = SdkConfig.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            pw.append(content);
            pw.close();
            fos.close();
            return;
        } catch (NullPointerException e) {
            return;
        } catch (UnsupportedEncodingException e) {
            return;
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Lines are joined with no separator because readLine drops line endings, which suits
     * single-line JSON and dates. Returns null for a missing file or any failure, and an empty
     * string for an empty file.
     */
    static String readFile(String fileName) {
        String content = null;
        AppDriverUtil.logInfo("AppDriverUtil", fileName);
        try {
            StringBuilder sb = new StringBuilder();
            FileInputStream fis;
            fis = SdkConfig.context.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();
            br.close();
            isr.close();
            fis.close();
        } catch (NullPointerException e) {
        } catch (FileNotFoundException e) {
            //no record found normal case
        } catch (IOException e) {
        }
        return content;
    }
}
