// Stand-in for the Tapjoy SDK's connect class: keeps a points balance read from
// /stubs/tapjoy_points.json and records what the app asked for. Not the real SDK.
package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TapjoyConnect {
    private static TapjoyConnect instance;

    public final Context context;
    public final String appId;
    public final String secretKey;
    public String currencyName;
    public int points;
    public int videoCacheCount;
    public boolean videoCacheEnabled;
    public boolean bannerAutoRefresh = true;
    public String bannerAdSize = TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_320X50;
    public int offersShown;
    public int featuredAppShown;
    public final List<String> completedActions = new ArrayList<String>();

    private TapjoyConnect(Context context, String appId, String secretKey) {
        this.context = context;
        this.appId = appId;
        this.secretKey = secretKey;
        try (InputStream in = TapjoyConnect.class.getResourceAsStream("/stubs/tapjoy_points.json")) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            currencyName = json.getString("currencyName");
            points = json.getInt("points");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /stubs/tapjoy_points.json", e);
        }
    }

    /**
     * Each call starts a new session with the balance from the data file.
     */
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect(context, appId, secretKey);
    }

    /**
     * Null until requestTapjoyConnect has been called.
     */
    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setVideoCacheCount(int count) {
        videoCacheCount = count;
    }

    public void enableVideoCache(boolean enable) {
        videoCacheEnabled = enable;
    }

    /**
     * Videos are ready only when caching is on with a positive count; otherwise error 1.
     */
    public void initVideoAd(TapjoyVideoNotifier notifier) {
        if (videoCacheEnabled && videoCacheCount > 0) {
            notifier.videoReady();
        } else {
            notifier.videoError(1);
        }
    }

    public void showOffers() {
        offersShown++;
    }

    public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
        notifier.getFeaturedAppResponse(new TapjoyFeaturedAppObject());
    }

    public void showFeaturedAppFullScreenAd() {
        featuredAppShown++;
    }

    /**
     * Answers on the main looper, after the caller has returned, as the plugin expects.
     */
    public void getTapPoints(final TapjoyNotifier notifier) {
        final String name = currencyName;
        final int total = points;
        post(() -> notifier.getUpdatePoints(name, total));
    }

    /**
     * Lowers the balance at once; the answer comes on the main looper with the new balance.
     */
    public void spendTapPoints(int amount, final TapjoySpendPointsNotifier notifier) {
        if (amount <= 0 || amount > points) {
            final String error = "cannot spend " + amount + " of " + points + " " + currencyName;
            post(() -> notifier.getSpendPointsResponseFailed(error));
            return;
        }
        points -= amount;
        final String name = currencyName;
        final int total = points;
        post(() -> notifier.getSpendPointsResponse(name, total));
    }

    public void enableBannerAdAutoRefresh(boolean enable) {
        bannerAutoRefresh = enable;
    }

    public void setBannerAdSize(String size) {
        bannerAdSize = size;
    }

    /**
     * Hands over a plain coloured View sized from bannerAdSize, e.g. "320x50" pixels.
     */
    public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
        int width;
        int height;
        try {
            String[] parts = bannerAdSize.split("x");
            width = Integer.parseInt(parts[0]);
            height = Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            notifier.getDisplayAdResponseFailed("unknown banner size " + bannerAdSize);
            return;
        }
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(0x33, 0x66, 0xcc));
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.setMinimumWidth(width);
        view.setMinimumHeight(height);
        notifier.getDisplayAdResponse(view);
    }

    public void actionComplete(String actionId) {
        completedActions.add(actionId);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
