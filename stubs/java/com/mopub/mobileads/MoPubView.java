// Stand-in for the MoPub ad SDK's banner view: a coloured placeholder that reports loading
// through its listeners. Not the real SDK.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MoPubView extends View {

    public interface OnAdClickedListener {
        void OnAdClicked(MoPubView m);
    }

    public interface OnAdClosedListener {
        void OnAdClosed(MoPubView m);
    }

    public interface OnAdFailedListener {
        void OnAdFailed(MoPubView m);
    }

    public interface OnAdLoadedListener {
        void OnAdLoaded(MoPubView m);
    }

    public interface OnAdWillLoadListener {
        void OnAdWillLoad(MoPubView m, String url);
    }

    private String adUnitId;

    private OnAdClickedListener clickedListener;

    private OnAdClosedListener closedListener;

    private OnAdFailedListener failedListener;

    private OnAdLoadedListener loadedListener;

    private OnAdWillLoadListener willLoadListener;

    public MoPubView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickedListener != null) {
                    clickedListener.OnAdClicked(MoPubView.this);
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setOnAdClickedListener(OnAdClickedListener listener) {
        clickedListener = listener;
    }

    public void setOnAdClosedListener(OnAdClosedListener listener) {
        closedListener = listener;
    }

    public void setOnAdFailedListener(OnAdFailedListener listener) {
        failedListener = listener;
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        loadedListener = listener;
    }

    public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
        willLoadListener = listener;
    }

    /**
     * Listeners are called at once on the calling thread with no network request, while MoPub
     * fetches the ad from its servers and reports back later; nothing here ever calls the closed
     * listener.
     */
    public void loadAd() {
        if (adUnitId == null || adUnitId.equals("")) {
            if (failedListener != null) {
                failedListener.OnAdFailed(this);
            }
            return;
        }
        if (willLoadListener != null) {
            willLoadListener.OnAdWillLoad(this, "stub://mopub/ad?id=" + adUnitId);
        }
        if (loadedListener != null) {
            loadedListener.OnAdLoaded(this);
        }
    }

    /** Drops the listeners; later loads do nothing. */
    public void destroy() {
        clickedListener = null;
        closedListener = null;
        failedListener = null;
        loadedListener = null;
        willLoadListener = null;
    }
}
