// Stand-in for the w3i advertiser SDK's install referral receiver: records the referrer.
// Not the real SDK.
package com.w3i.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
    /** The "referrer" extra of the last intent received, or null. */
    public static String lastReferrer;

    public ReferralReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent == null ? null : intent.getStringExtra("referrer");
    }
}
