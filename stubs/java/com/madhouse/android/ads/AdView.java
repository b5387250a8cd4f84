// Stand-in for the SmartMad (Madhouse) ad SDK's banner view: a coloured placeholder that reports
// one ad event to its listener. Not the real SDK.
package com.madhouse.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int EVENT_AD_RECEIVED = 0;

    private static final int EVENT_INVALID_AD = 2;

    private final String adPosition;

    public AdView(Context context, AttributeSet attrs, int defStyle, String adPosition,
            int adInterval, int adMeasure, int adAnimation, boolean debug) {
        super(context, attrs, defStyle);
        this.adPosition = adPosition;
        setBackgroundColor(Color.GRAY);
    }

    /** Reports a received ad, or an invalid ad when no application id or position was set. */
    public void setListener(AdListener listener) {
        if (listener == null) {
            return;
        }
        String appId = AdManager.applicationId;
        if (appId == null || appId.equals("") || adPosition == null || adPosition.equals("")) {
            listener.onAdEvent(this, EVENT_INVALID_AD);
        } else {
            listener.onAdEvent(this, EVENT_AD_RECEIVED);
        }
    }
}
