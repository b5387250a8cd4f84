// Stand-in for the Tapjoy SDK's points balance callback. Not the real SDK.
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
