// Stand-in for the Tapjoy SDK's banner ad callback. Not the real SDK.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
    void getDisplayAdResponse(View adView);

    void getDisplayAdResponseFailed(String error);
}
