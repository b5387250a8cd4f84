/*
 * Connects the plugin framework to the AppDriver tracker. It registers the site from envars,
 * forwards session and event logging, maps action keys to tracker target codes, and launches a
 * promotion activity as a takeover. init and onEnvarsChange run the same setup, and currentSiteId
 * makes requestAppDriver run again only when siteId changes. loadTakeover and onResume share
 * takeoverListeners: each listener whose promotion was started is kept until the next resume,
 * where it is told of the dismissal and the list is emptied. Tracker sessions follow the
 * activity's onStart and onStop.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.util.Logger;

import net.jalnedor.appdriver.sdk.AppDriverFactory;
import net.jalnedor.appdriver.sdk.AppDriverLogIntentServiceClient;
import net.jalnedor.appdriver.sdk.AppDriverTracker;

import org.json.JSONObject;

@Plugin(version = "1.0", preload = true)
public class AppdriverPlugin extends BasePlugin implements EnvarsListener, TakeoverPlugin,
        galnofen.android.core.plugin.interfaces.AnalyticsPlugin, galnofen.android.core.plugin.interfaces.PpaPlugin,
        galnofen.android.core.plugin.interfaces.Plugin {

    private Logger logger = new Logger(AppdriverPlugin.class);

    /**
     * Envars keys read by this plugin. siteId and siteKey are both required, and refreshTime and
     * refreshUrl only take effect as a pair.
     */
    private static final String KEY_SITEID = "siteId";
    private static final String KEY_SITEKEY = "siteKey";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_MEDIAID = "mediaId";
    private static final String KEY_REFRESHTIME = "refreshTime";
    private static final String KEY_REFRESHURL = "refreshUrl";

    /**
     * Listeners whose promotion activity was started and not yet reported as dismissed; onResume
     * drains this list.
     */
    private AtomicReference<ArrayList<TakeoverListener>> takeoverListeners = new AtomicReference<ArrayList<TakeoverListener>>(
            new ArrayList<TakeoverListener>());

    /**
     * siteId last sent to requestAppDriver. It starts at 0, which is also the value treated as
     * missing, so the first valid config always differs and triggers registration.
     */
    private int currentSiteId;

    @Override
    public void init() {
        // optInt falls back to 0 and optString to null when the key is absent, which is how
        // missing values are detected below.
        int siteId = getEnvars().optInt(KEY_SITEID, 0);
        String siteKey = getEnvars().optString(KEY_SITEKEY, null);
        if (siteId == 0 || siteKey == null) {
            // Unlike onEnvarsChange, missing credentials during init are fatal.
            throw new RuntimeException("Appdriver Envars error");
        }

        // Registration repeats only when siteId changes, so a new siteKey or debug flag under the
        // same siteId is not sent to the tracker.
        if (currentSiteId != siteId) {
            currentSiteId = siteId;
            AppDriverTracker.setTestMode(getEnvars().optBoolean(KEY_DEBUG, false));
            AppDriverTracker.requestAppDriver(getGalnofenContext().getContext(), siteId, siteKey);
        }

        int refreshTime = getEnvars().optInt(KEY_REFRESHTIME, 0);
        String refreshUrl = getEnvars().optString(KEY_REFRESHURL, null);
        // setRefresh is called only when both values are present; for example, refreshTime 0 or a
        // missing refreshUrl skips the call.
        if (refreshTime != 0 && refreshUrl != null) {
            AppDriverTracker.setRefresh(refreshTime, refreshUrl);
        }
    }

    @Override
    public void onEnvarsChange() {
        int siteId = getEnvars().optInt(KEY_SITEID, 0);
        String siteKey = getEnvars().optString(KEY_SITEKEY, null);
        if (siteId == 0 || siteKey == null) {
            return;
        }

        if (currentSiteId != siteId) {
            currentSiteId = siteId;
            AppDriverTracker.setTestMode(getEnvars().optBoolean(KEY_DEBUG, false));
            AppDriverTracker.requestAppDriver(getGalnofenContext().getContext(), siteId, siteKey);
        }

        int refreshTime = getEnvars().optInt(KEY_REFRESHTIME, 0);
        String refreshUrl = getEnvars().optString(KEY_REFRESHURL, null);
        if (refreshTime != 0 && refreshUrl != null) {
            AppDriverTracker.setRefresh(refreshTime, refreshUrl);
        }
    }

    public void loadTakeover(String zone, TakeoverListener takeoverListener, Activity activity) {
        // The feature is passed as an empty string.
        loadTakeover(zone, "", takeoverListener, activity);
    }

    @Override
    public void loadTakeover(String zone, String feature, TakeoverListener takeoverListener, Activity activity) {
        // A mediaId of 0, meaning the key is absent, means no promotion is configured, so the
        // listener is told loading failed.
        int mediaId = getEnvars().optInt(KEY_MEDIAID, 0);
        if (mediaId == 0) {
            takeoverListener.didFailedToLoadTakeover();
        } else {
            // Nothing is fetched here: with a mediaId the takeover counts as loaded at once, and
            // the listener then decides whether to show it.
            takeoverListener.didFinishedLoadingTakeover();
            if (takeoverListener.shouldShowTakeover()) {
                // The promotion activity class comes from AppDriverFactory for this activity, and
                // it receives the mediaId and the device install id as extras.
                Intent intent = new Intent(activity, AppDriverFactory.getPromotionClass(activity));
                intent.putExtra("MEDIA_ID", mediaId);
                intent.putExtra("IDENTIFIER", getGalnofenContext().getDeviceId().getInstallId());
                activity.startActivity(intent);
                // The listener is registered only after startActivity, so onResume reports its
                // dismissal when the user returns.
                takeoverListeners.get().add(takeoverListener);
            }
        }
    }

    @Override
    public boolean isAvailable(String zone, String feature) {
        // Availability needs a configured mediaId and a network connection; zone and feature play
        // no part.
        int mediaId = getEnvars().optInt(KEY_MEDIAID, 0);
        if (mediaId == 0) {
            return false;
        } else {
            return getGalnofenContext().isOnline();
        }
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);

        // Returning to the activity means the promotion screen was closed
        for (TakeoverListener takeoverListener : takeoverListeners.get()) {
            takeoverListener.onDismissTakeover();
        }
        // Clearing after notifying gives each listener exactly one onDismissTakeover per shown
        // promotion.
        takeoverListeners.get().clear();
    }

    @Override
    public void onStart(Activity context) {
        super.onStart(context);
        // Every activity start opens a tracker session, and onStop closes it.
        logStartSession(context);
    }

    @Override
    public void onStop(Activity activity) {
        // The session end is logged before the base class handles the stop, the reverse of the
        // order in onStart.
        logEndSession(activity);
        super.onStop(activity);
    }

    @Override
    public void logEvent(String eventName, Map<String, String> parameter) {
        // Only the event name reaches the tracker; the parameter map is not sent.
        AppDriverLogIntentServiceClient.logEvent(eventName);
        logger.d("logEvent");
    }

    @Override
    public void logStartSession(Context context) {
        AppDriverLogIntentServiceClient.startSession();
        logger.d("logStartSession");
    }

    @Override
    public void logEndSession(Context context) {
        AppDriverLogIntentServiceClient.stopSession();
        logger.d("logEndSession");
    }

    @Override
    public void actionComplete(String key) {
        // The key is translated through envars ppa.mappings; an unmapped key only produces a
        // warning.
        final String appdriverCode = getPpaCodes(key);
        if (appdriverCode != null) {
            logger.d("appdriver targetComplete %s.", appdriverCode);

            // targetComplete is posted to the framework's callback handler instead of being called
            // directly on the current thread.
            getGalnofenServices().getCallbackHandler().post(new Runnable() {

                @Override
                public void run() {
                    AppDriverTracker.targetComplete(appdriverCode);
                }
            });

        } else {
            logger.w("appdriver actionComplete key: %s mapping not found.", key);
        }
    }

    public void actionCancel(String key) {
        // Mapped through ppa.mappings as actionComplete is; an unmapped key is passed through.
        String appdriverCode = getPpaCodes(key);
        AppDriverTracker.targetCancel(appdriverCode != null ? appdriverCode : key);
    }

    public void paymentComplete(String transactionIdentifier, String productIdentifier, float price,
            int quantitiy, String priceCurrency) {
        AppDriverTracker.paymentComplete(transactionIdentifier, productIdentifier, price, quantitiy,
                priceCurrency);
    }

    /**
     * Walks envars ppa, then mappings, then the key, returning null when any level is missing. For
     * example, mappings {level1: X} gives X for level1 and null for level2.
     */
    private String getPpaCodes(String key) {
        JSONObject ppa = getEnvars().optJSONObject("ppa");
        if (ppa != null) {
            JSONObject mappings = ppa.optJSONObject("mappings");
            if (mappings != null) {
                return mappings.optString(key, null);
            }
        }
        return null;
    }
}
