/*
 * Loads banners through Galnofen.loadAd in the booted example app and checks, zone by zone, which
 * view comes back and how the size is chosen. It also checks that bad input, or a disabled or
 * misconfigured plugin, ends in a failure callback. Banner records either the loaded view or each
 * failure reason, and await polls until one of the two arrives.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.madhouse.android.ads.AdView;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.Galnofen;
import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.stubs.Host;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Banners through Galnofen.loadAd from the booted example app, and the ad mediation's failover.
 */
public class AdTest extends SdkTestCase {

    /** Keeps the loaded view, or counts the failures. */
    static class Banner implements AdListener {
        View view;
        final List<String> failures = new ArrayList<String>();

        public void onBannerLoaded(View newView) { view = newView; }
        public void onBannerClosed(View oldView) { }
        public void onBannerFailed(String reason) { failures.add(reason); }

        Banner await() {
            // Stops waiting at the first loaded view or the first failure. load returns the banner
            // whichever one came, so each test reads either view or failures.
            Host.await(() -> view != null || !failures.isEmpty());
            return this;
        }
    }

    private Banner load(String zone) {
        Banner banner = new Banner();
        Galnofen.loadAd(BannerSize.Size320x50, zone, banner, activity);
        return banner.await();
    }

    @Test
    public void eachAdPluginHandsOverItsView() {
        assertTrue(load("mopub").view instanceof MoPubView);
        assertTrue(load("smartmad").view instanceof AdView);
        // The tapjoy banner is 320 wide here, the width asked for with Size320x50.
        assertEquals(320, load("tapjoy").view.getLayoutParams().width);
        assertTrue(load("banner").view != null);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void loadAdPicksTheSizeFromTheScreen() {
        Banner banner = new Banner();
        Galnofen.loadAd("tapjoy", banner, activity);
        // With no size given, the xlarge screen qualifier is expected to give a 768-wide tapjoy
        // banner.
        assertEquals(768, banner.await().view.getLayoutParams().width);
    }

    @Test
    public void nullActivityOrUnknownZoneFails() {
        Banner banner = new Banner();
        // Both null-activity calls fail at once, with no await, so the banner counts exactly two
        // failures. An unknown zone gives exactly one.
        Galnofen.loadAd(BannerSize.Size320x50, "banner", banner, null);
        Galnofen.loadAd("banner", banner, null);
        assertEquals(2, banner.failures.size());
        assertEquals(1, load("nosuchzone").failures.size());
    }

    @Test
    public void disabledOrFailingPluginIsSkipped() throws Exception {
        // With mopub disabled on the server, the mopub zone fails once and the banner zone is
        // served by some other plugin. The same holds after mopub is re-enabled but its adUnitId
        // is removed.
        ServerEnvars.plugins(server).getJSONObject("mopub").put("enabled", false);
        ServerEnvars.refresh(server);
        assertEquals(1, load("mopub").failures.size());
        assertLoadedByAnotherThanMopub(load("banner").view);
        ServerEnvars.plugins(server).getJSONObject("mopub").remove("enabled");
        ServerEnvars.plugins(server).getJSONObject("mopub").remove("adUnitId");
        ServerEnvars.refresh(server);
        assertEquals(1, load("mopub").failures.size());
        assertLoadedByAnotherThanMopub(load("banner").view);
    }

    private static void assertLoadedByAnotherThanMopub(View view) {
        assertTrue(view != null && !(view instanceof MoPubView));
    }
}
