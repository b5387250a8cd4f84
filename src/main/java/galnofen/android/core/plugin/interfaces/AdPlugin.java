/*
 * A Plugin that loads an ad of a given BannerSize for a zone, with an AdListener and an Activity.
 */
package galnofen.android.core.plugin.interfaces;

import android.app.Activity;

import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.plugin.Listeners.AdListener;

public interface AdPlugin extends Plugin
{

    void loadAd(AdListener listener, BannerSize size, String zone, Activity activity);
}
