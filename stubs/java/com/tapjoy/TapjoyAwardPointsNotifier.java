// Stand-in for the Tapjoy SDK's award-points callback. Not the real SDK.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
    void getAwardPointsResponse(String currencyName, int pointTotal);

    void getAwardPointsResponseFailed(String error);
}
