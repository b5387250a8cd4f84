/*
 * Checks Galnofen.loadTakeover in the booted example app, both for each takeover plugin and for
 * mediation across zones. load starts a takeover with a Recorder and waits until the listener
 * hears something or an activity start is recorded. openTakeover launches that start as a
 * GalnofenActivity, and findWebView searches its view tree for the web view, so a test can read
 * the loaded URL or drive the page's WebViewClient. Tests change a plugin's server envars and
 * refresh before loading. For plugins that dismiss at the next resume, they pause and then resume
 * the activity.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.chartboost.sdk.ChartBoost;
import com.tapjoy.TapjoyConnect;
import com.w3i.offerwall.W3iPublisher;

import java.util.Arrays;

import galnofen.android.core.Galnofen;
import galnofen.android.core.services.DeviceId;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.stubs.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Takeovers through Galnofen.loadTakeover from the booted example app: each plugin when picked,
 * and the mediation's failover.
 */
public class TakeoverTest extends SdkTestCase {

    private Recorder load(String zone) {
        Recorder rec = new Recorder();
        Galnofen.loadTakeover(zone, rec, activity);
        // Covers both outcomes: plugins that report straight away and plugins that start an
        // activity first. The await result is ignored, so a timeout shows up in the test's later
        // asserts.
        Host.await(() -> !rec.events.isEmpty() || shadowOf(activity).peekNextStartedActivity() != null);
        return rec;
    }

    private JSONObject serverPlugin(String name) throws Exception {
        return ServerEnvars.plugins(server).getJSONObject(name);
    }

    /** Launches the GalnofenActivity the takeover asked for. */
    private GalnofenActivity openTakeover() {
        // Consumes the next started intent, so each further takeover needs a new load first.
        return Robolectric.buildActivity(GalnofenActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private WebView launchWebView() {
        return findWebView(openTakeover().getWindow().getDecorView());
    }

    /** The web view in a view tree, or null. */
    static WebView findWebView(View view) {
        // Depth-first: checks the view itself, then each child in order, and stops at the first
        // WebView. For a view that is not a ViewGroup the loop ends at once.
        WebView found = view instanceof WebView ? (WebView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findWebView(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void webviewShowsPageThenDismissesOnceOnBack() {
        Recorder rec = load("webview");
        GalnofenActivity takeover = openTakeover();
        WebView web = findWebView(takeover.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL is the webview base URL with the install id as user.
        assertEquals("http://test-server.example/webview/?user="
                + Galnofen.INSTANCE.getGalnofenContext().getDeviceId().getInstallId(), url);
        // Simulating the page finish is what gives finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Back is pressed twice, but the listener must hear dismissed only once.
        takeover.onBackPressed();
        takeover.onBackPressed();
        Host.await(() -> rec.events.size() >= 2);
        assertEquals(Arrays.asList("finished", "dismissed"), rec.events);
        assertTrue(takeover.isFinishing());
    }

    @Test
    public void webviewClosesOnNonHttpLink() {
        Recorder rec = load("webview");
        GalnofenActivity takeover = openTakeover();
        WebView web = findWebView(takeover.getWindow().getDecorView());
        // The client handles a market: link (returns true) and closes the takeover, giving
        // dismissed without finished.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        Host.await(() -> !rec.events.isEmpty());
        assertEquals(Arrays.asList("dismissed"), rec.events);
        assertTrue(takeover.isFinishing());
    }

    @Test
    public void webviewWithRewardParamsReportsFinishOfTheUrlItLoaded() throws Exception {
        // extraParams are appended to the page URL as query params, here coins=5 at the end.
        serverPlugin("webview").put("rewards", new JSONObject().put("extraParams", new JSONObject().put("coins", "5")));
        ServerEnvars.refresh(server);
        Recorder rec = load("webview");
        WebView web = launchWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&coins=5"));
        // finished fires for the URL that includes the added param.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        Host.await(() -> !rec.events.isEmpty());
        assertEquals(Arrays.asList("finished"), rec.events);
    }

    @Test
    public void webviewInExternalBrowserOpensViewIntent() throws Exception {
        // With openInExternalBrowser, a VIEW intent for the page is started instead of a
        // GalnofenActivity. The listener hears finished and dismissed without a back press.
        serverPlugin("webview").put("openInExternalBrowser", true);
        ServerEnvars.refresh(server);
        Recorder rec = load("webview");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("http://test-server.example/webview/?user="));
        Host.await(() -> rec.events.size() >= 2);
        assertEquals(Arrays.asList("finished", "dismissed"), rec.events);
    }

    @Test
    public void aarkiAndSponsorpayOpenTheirFormattedPages() throws Exception {
        // Sets ANDROID_ID so the device_id parts of the URLs are filled.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        DeviceId id = Galnofen.INSTANCE.getGalnofenContext().getDeviceId();
        load("aarki");
        // Each partner's page takes the app id and device ids under its own parameter names and in
        // its own order.
        assertEquals("http://test-server.example/aarki/?src=example-app-id&device_id=" + id.getAndroidId()
                + "&user_id=" + id.getInstallId(), shadowOf(launchWebView()).getLastLoadedUrl());
        load("sponsorpay");
        assertEquals("http://test-server.example/sponsorpay/?appid=example-app-id&uid=" + id.getInstallId()
                + "&device_id=" + id.getTeleponyDeviceId() + "&android_id=" + id.getAndroidId(),
                shadowOf(launchWebView()).getLastLoadedUrl());
        // Without aarki settings the default page opens, with an empty src.
        ServerEnvars.plugins(server).put("aarki", new JSONObject());
        ServerEnvars.refresh(server);
        load("aarki");
        // src is empty because the aarki envars are now empty.
        assertEquals("http://ar.aarki.net/garden?src=&device_id=" + id.getAndroidId() + "&user_id=" + id.getInstallId(),
                shadowOf(launchWebView()).getLastLoadedUrl());
    }

    @Test
    public void offerWallsAndFeaturedOffersDismissAtTheNextResume() {
        // The zones are in the same order as the counters returned by shows().
        String[] zones = {"tapjoy-offerwall", "tapjoy-featured", "w3i-offerwall", "w3i-featured"};
        for (int i = 0; i < zones.length; i++) {
            // The counter is read before loading, so the check shows exactly one show per load.
            int shown = shows()[i];
            Recorder rec = load(zones[i]);
            assertEquals(zones[i], shown + 1, shows()[i]);
            // These takeovers report dismissed only when the host activity resumes.
            controller.pause().resume();
            Host.await(() -> rec.events.size() >= 2);
            assertEquals(zones[i], Arrays.asList("finished", "dismissed"), rec.events);
        }
    }

    /**
     * The counters on the TapjoyConnect instance and the static W3iPublisher counters, in the
     * order of the zones array.
     */
    private static int[] shows() {
        TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
        return new int[] {tapjoy.offersShown, tapjoy.featuredAppShown, W3iPublisher.offerWallShows,
                W3iPublisher.featuredOfferShows};
    }

    @Test
    public void chartboostShowsAnInterstitialCachedOrNotAndDismissesOnceOnClose() throws Exception {
        // With cache false, finished is the only event until the interstitial closes.
        serverPlugin("chartboost").put("cache", false);
        ServerEnvars.refresh(server);
        Recorder rec = load("chartboost");
        assertEquals(Arrays.asList("finished"), rec.events);
        // Closing the interstitial gives dismissed.
        ChartBoost.getSharedChartBoost(activity).closeInterstitial();
        Host.await(() -> rec.events.size() >= 2);
        assertEquals(Arrays.asList("finished", "dismissed"), rec.events);
        // A second load's new Recorder hears only its own finished.
        assertEquals(Arrays.asList("finished"), load("chartboost").events);
    }

    @Test
    public void flurryShowsTheAppCircleOffersDialog() {
        Recorder rec = load("flurry");
        assertEquals(Arrays.asList("finished"), rec.events);
        // Dismissing the latest dialog closes the offers dialog, which gives dismissed.
        ShadowDialog.getLatestDialog().dismiss();
        Host.await(() -> rec.events.size() >= 2);
        assertEquals(Arrays.asList("finished", "dismissed"), rec.events);
    }

    @Test
    public void zoneWeightedBelowOneStillPicksAPlugin() throws Exception {
        // The new zone's only weight is 0.5. The test expects chartboost still to be picked, so a
        // weight below one is not treated as zero.
        server.app(PACKAGE).getJSONObject("envars").getJSONObject("mediation").getJSONObject("takeovers")
                .put("half", new JSONObject().put("chartboost", 0.5));
        ServerEnvars.refresh(server);
        assertEquals(Arrays.asList("finished"), load("half").events);
    }

    @Test
    public void takeoverActivityWithoutItsRequestCloses() {
        // As after process death: the request id names no registered takeover.
        Intent intent = new Intent(activity, GalnofenActivity.class).putExtra("galnofenRequestID", "gone");
        // The activity must finish itself at once.
        assertTrue(Robolectric.buildActivity(GalnofenActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void unknownZoneOrNullActivityFails() {
        // An unknown zone fails.
        assertEquals(Arrays.asList("failed"), load("nosuchzone").events);
        Recorder rec = new Recorder();
        // A null activity fails too; there is no wait, so the failure arrives before loadTakeover
        // returns.
        Galnofen.loadTakeover("webview", rec, null);
        assertEquals(Arrays.asList("failed"), rec.events);
    }

    @Test
    public void disabledOrFailingPluginIsSkipped() throws Exception {
        // With webview disabled its own zone fails, while the mixed zone fails over to another
        // plugin and finishes.
        serverPlugin("webview").put("enabled", false);
        ServerEnvars.refresh(server);
        assertEquals(Arrays.asList("failed"), load("webview").events);
        assertEquals(Arrays.asList("finished"), load("mixed").events);
        serverPlugin("webview").remove("enabled");
        // Removing baseUrl leaves webview enabled but unable to load, so the zone fails and no
        // activity is started.
        serverPlugin("webview").remove("baseUrl");
        ServerEnvars.refresh(server);
        assertEquals(Arrays.asList("failed"), load("webview").events);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unavailablePluginsFailWhenOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even the mixed zone has no plugin available, so it fails and
        // starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("failed"), load("mixed").events);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
