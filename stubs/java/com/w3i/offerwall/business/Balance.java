// Stand-in for the w3i offer wall SDK's currency balance entry. Not the real SDK.
package com.w3i.offerwall.business;

public class Balance {
    private final String amount;

    public Balance(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
