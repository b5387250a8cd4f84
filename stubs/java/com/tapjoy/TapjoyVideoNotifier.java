// Stand-in for the Tapjoy SDK's video ad callback. Not the real SDK.
package com.tapjoy;

public interface TapjoyVideoNotifier {
    void videoComplete();

    void videoError(int error);

    void videoReady();
}
