// Stand-in for the Chartboost SDK's shared interstitial manager: keeps the configuration and a
// cached flag, and shows a placeholder view. Not the real SDK.
package com.chartboost.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class ChartBoost {
    private static ChartBoost shared;

    private Context context;

    private String appId;

    private String appSignature;

    private ChartBoostDelegate delegate;

    private boolean cached;

    private View shownView;

    public static synchronized ChartBoost getSharedChartBoost(Context context) {
        if (shared == null) {
            shared = new ChartBoost();
        }
        shared.context = context;
        return shared;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSignature(String appSignature) {
        this.appSignature = appSignature;
    }

    public void install() {
        // Nothing to set up beyond the id and signature already kept.
    }

    public void setDelegate(ChartBoostDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean hasCachedInterstitial() {
        return cached;
    }

    public void cacheInterstitial() {
        if (!isConfigured()) {
            if (delegate != null) {
                delegate.didFailToLoadInterstitial();
            }
            return;
        }
        if (delegate == null || delegate.shouldRequestInterstitial()) {
            cached = true;
        }
    }

    public void showInterstitial() {
        if (!isConfigured()) {
            if (delegate != null) {
                delegate.didFailToLoadInterstitial();
            }
            return;
        }
        cached = false;
        View view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
        if (delegate == null || delegate.shouldDisplayInterstitial(view)) {
            shownView = view;
        }
    }

    /**
     * Closes the shown interstitial, as a user would; does nothing when none is shown. The close
     * is its own event: it is reported as didCloseInterstitial alone.
     */
    public void closeInterstitial() {
        View view = shownView;
        if (view == null) {
            return;
        }
        shownView = null;
        if (delegate != null) {
            delegate.didCloseInterstitial(view);
        }
    }

    private boolean isConfigured() {
        return appId != null && !appId.equals("") && appSignature != null
                && !appSignature.equals("");
    }
}
