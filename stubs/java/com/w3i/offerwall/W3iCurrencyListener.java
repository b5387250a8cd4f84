// Stand-in for the w3i offer wall SDK's currency redemption callback. Not the real SDK.
package com.w3i.offerwall;

import com.w3i.offerwall.business.Balance;

import java.util.List;

public interface W3iCurrencyListener {
    void onRedeem(List<Balance> balances);
}
