package galnofen.android.core.plugin.Listeners;

import android.view.View;

/**
 * Listener to be implemented to receive banner ad events.
 * 
 */
public interface AdListener {

    /**
     * Called when a banner ad finished loading.
     *
     * @param newView
     *            the loaded ad view.
     */
    void onBannerLoaded(View newView);

    /**
     * Called when a banner ad is closed.
     *
     * @param oldView
     *            the closed ad view.
     */
    void onBannerClosed(View oldView);

    /**
     * Fail to load ad.
     */
    void onBannerFailed(String reason);

}
