// Stand-in for the Tapjoy SDK's banner size names, given as "WIDTHxHEIGHT". Not the real SDK.
package com.tapjoy;

public class TapjoyDisplayAdSize {
    public static final String TJC_AD_BANNERSIZE_320X50 = "320x50";
    public static final String TJC_AD_BANNERSIZE_768X90 = "768x90";
}
