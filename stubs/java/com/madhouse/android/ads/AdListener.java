// Stand-in for the SmartMad (Madhouse) ad SDK's banner listener. Not the real SDK.
package com.madhouse.android.ads;

public interface AdListener {
    void onAdEvent(AdView adView, int eventId);

    void onAdFullScreenStatus(boolean fullScreen);
}
