// Stand-in for the Chartboost SDK's interstitial delegate: callbacks with plain defaults.
// Not the real SDK.
package com.chartboost.sdk;

import android.view.View;

public class ChartBoostDelegate {

    public ChartBoostDelegate() {
    }

    public boolean shouldRequestInterstitial() {
        return true;
    }

    public boolean shouldDisplayInterstitial(View view) {
        return true;
    }

    public void didDismissInterstitial(View view) {
    }

    public void didFailToLoadInterstitial() {
    }

    public void didCloseInterstitial(View view) {
    }

    public void didClickInterstitial(View view) {
    }
}
