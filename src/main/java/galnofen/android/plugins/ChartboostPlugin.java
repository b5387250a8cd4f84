/*
 * Shows Chartboost interstitials as takeovers. init reads appId and appSecret from envars,
 * configures and installs the shared ChartBoost instance, and pre-caches an interstitial;
 * onEnvarsChange reapplies credentials that differ from the stored ones. Each loadTakeover
 * installs a new ChartboostDelegateProxy on the shared instance before showing, so SDK callbacks
 * reach the latest request's listener. After a dismiss, close or click, the proxy requests a new
 * cached interstitial.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

@Plugin(version = "1.0.1", preload = true)
public class ChartboostPlugin extends BasePlugin implements TakeoverPlugin, EnvarsListener,
        galnofen.android.core.plugin.interfaces.Plugin {
    private static Logger logger = new Logger(ChartboostPlugin.class);

    /**
     * Credentials applied in init; onEnvarsChange compares incoming values against these fields.
     */
    private String appId;

    private String appSecret;

    @Override
    public void init() {
        // optString without a fallback yields an empty string for a missing key, hence the
        // equals("") checks.
        appId = getEnvars().optString("appId");
        appSecret = getEnvars().optString("appSecret");
        if (appId.equals("") || appSecret.equals("")) {
            throw new RuntimeException("[ChartboostPlugin] Json Parse Error");
        }
        ChartBoost chartBoost = ChartBoost.getSharedChartBoost(getGalnofenContext().getContext());
        chartBoost.setAppId(appId);
        chartBoost.setAppSignature(appSecret);
        // install is called only here, not when envars change.
        ChartBoost.getSharedChartBoost(getGalnofenContext().getContext()).install();
        cache();
    }

    @Override
    public void onEnvarsChange() {
        // Any exception while reapplying credentials is swallowed silently.
        try {
            String appId = getEnvars().optString("appId");
            String appSecret = getEnvars().optString("appSecret");
            if (appId.equals("") || appSecret.equals("")) {
                return;
            }
            // Credentials are pushed only when either value differs from the stored ones, and a
            // cache refill follows.
            if (!appId.equals(this.appId) || !appSecret.equals(this.appSecret)) {
                ChartBoost chartBoost = ChartBoost.getSharedChartBoost(getGalnofenContext()
                        .getContext());
                chartBoost.setAppId(appId);
                chartBoost.setAppSignature(appSecret);
                cache();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void loadTakeover(String zone, String feature, TakeoverListener takeoverListener,
            Activity activity) {
        // The feature is dropped, and the zone is passed on, but the three-argument overload never
        // reads it.
        loadTakeover(zone, takeoverListener, activity);
    }

    public void loadTakeover(String zone, TakeoverListener takeoverListener, Activity activity) {
        // Each call replaces the delegate on the shared instance, so only the newest listener
        // receives the callbacks.
        ChartBoost.getSharedChartBoost(getGalnofenContext().getContext()).setDelegate(
                new ChartboostDelegateProxy(activity, takeoverListener));
        // showInterstitial shows the cached interstitial, or loads one and shows it.
        ChartBoost.getSharedChartBoost(getGalnofenContext().getContext()).showInterstitial();
    }

    private void cache() {
        // Caching is on unless envars sets cache to false, and an interstitial that is already
        // cached is not requested again.
        boolean enableCache = getEnvars().optBoolean("cache", true);
        if (enableCache) {
            if (!ChartBoost.getSharedChartBoost(getGalnofenContext().getContext())
                    .hasCachedInterstitial()) {
                ChartBoost.getSharedChartBoost(getGalnofenContext().getContext())
                        .cacheInterstitial();
            }
        }
    }

    /**
     * Adapts ChartBoost delegate callbacks to a single TakeoverListener.
     */
    private class ChartboostDelegateProxy extends ChartBoostDelegate {
        private TakeoverListener takeoverListener;

        private Activity activity;

        private ChartboostDelegateProxy(Activity activity, TakeoverListener takeoverListener) {
            this.activity = activity;
            this.takeoverListener = takeoverListener;
        }

        @Override
        public boolean shouldRequestInterstitial() {
            // Never blocks the SDK from requesting an interstitial.
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(View view) {
            // Runs when an interstitial is ready: loading is reported as finished, and the
            // listener's answer decides whether the SDK displays it.
            takeoverListener.didFinishedLoadingTakeover();
            return takeoverListener.shouldShowTakeover();
        }

        @Override
        public void didDismissInterstitial(View view) {
            ChartboostPlugin.logger.d("chartboost dismiss");
            // Dismiss, close and click all refill the cache and end the takeover for the listener.
            cache();
            takeoverListener.onDismissTakeover();
        }

        public void didFailInterstitial(String reason) {
            // Both failure callbacks map to didFailedToLoadTakeover.
            ChartboostPlugin.logger.d("Chartboost failed: %s", reason);
            takeoverListener.didFailedToLoadTakeover();
        }

        @Override
        public void didFailToLoadInterstitial() {
            super.didFailToLoadInterstitial();
            takeoverListener.didFailedToLoadTakeover();
        }

        @Override
        public void didCloseInterstitial(View v) {
            super.didCloseInterstitial(v);
            cache();
            takeoverListener.onDismissTakeover();
        }

        @Override
        public void didClickInterstitial(View v) {
            super.didClickInterstitial(v);
            cache();
            takeoverListener.onDismissTakeover();
        }
    }

    @Override
    public boolean isAvailable(String zone, String feature) {
        // Availability checks only connectivity, not whether an interstitial is cached.
        return getGalnofenContext().isOnline();
    }

}
