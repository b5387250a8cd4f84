// Stand-in for the Tapjoy SDK's spend-points callback. Not the real SDK.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
