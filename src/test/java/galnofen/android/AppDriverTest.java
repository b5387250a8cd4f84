package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import galnofen.android.core.Galnofen;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.plugins.AppdriverPlugin;
import galnofen.stubs.Host;

import net.jalnedor.appdriver.sdk.AppDriverLogIntentService;
import net.jalnedor.appdriver.sdk.AppDriverPromotionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * AppDriver's jobs from the booted example app (envars: debug, so the sandbox; siteId 1234), through
 * AppdriverPlugin as the SDK loads it, against the tracking stand-in.
 */
public class AppDriverTest extends SdkTestCase {

    /**
     * Prefix of the tutorial action's record files for site 1234 in the sandbox. The suffix,
     * incomplete_data or sendComplete, gives the record's state.
     */
    private static final String TUTORIAL = "1234_example-appdriver-tutorial_1_0_sandbox_";

    @Test
    public void actionCompleteSendsSignedActionGetAndMarksTheRecordSent() throws Exception {
        Galnofen.actionComplete("tutorial_complete");

        // The action counts as sent once the sendComplete record exists and the incomplete_data
        // record is gone. Exactly one action GET must have arrived.
        assertTrue(Host.await(() -> file(TUTORIAL + "sendComplete").exists() && !file(TUTORIAL + "incomplete_data").exists()));
        List<String> gets = requests("GET /3.1.1234a?");
        assertEquals(1, gets.size());
        String query = gets.get(0).split(" ")[1].split("\\?")[1];
        assertTrue(query.contains("advertisement=example-appdriver-tutorial&"));
        // The digest is the SHA-256 of every value in key order, each followed by ';', then the site key.
        StringBuilder signed = new StringBuilder();
        // Rebuilds the signed text from every decoded value before "digest=", in the order the
        // query lists them.
        for (String pair : query.substring(0, query.indexOf("digest=")).split("&")) {
            signed.append(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8")).append(';');
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(signed.append("example-site-key").toString().getBytes(StandardCharsets.UTF_8));
        // %064x pads the digest to 64 lowercase hex digits, so leading zero bytes still show.
        assertTrue(query.endsWith("digest=" + String.format("%064x", new BigInteger(1, digest))));
    }

    @Test
    public void actionCompleteUnderATurkishLocaleSendsTheSameParameterNames() throws Exception {
        Locale locale = Locale.getDefault();
        // Under tr_TR, locale-dependent case mapping of 'I' and 'i' differs from English, so
        // parameter names built that way would change. The finally block restores the default
        // locale even when the wait fails.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Galnofen.actionComplete("tutorial_complete");
            assertTrue(Host.await(() -> file(TUTORIAL + "sendComplete").exists()));
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(requests("GET /3.1.1234a?").get(0).contains("advertisement=example-appdriver-tutorial&"));
    }

    @Test
    public void cancelledTargetIsSkippedByTheReplay() throws Exception {
        // Cancelling before completing leaves the tutorial record stored as incomplete_data.
        plugin().actionCancel("tutorial_complete");
        Galnofen.actionComplete("tutorial_complete");
        assertTrue(Host.await(() -> file(TUTORIAL + "incomplete_data").exists()));

        // The next replay takes the stored records oldest first: the cancelled one, then this purchase.
        plugin().paymentComplete("tx-2", "gems", 1f, 1, "JPY");

        // Once the purchase GET has arrived, the replay has already passed the cancelled record,
        // and no action GET may have been sent for it.
        assertTrue(Host.await(() -> !requests("GET /3.0.1234t?").isEmpty()));
        assertEquals(Collections.emptyList(), requests("GET /3.1.1234a?"));
    }

    @Test
    public void paymentCompleteSendsPurchaseGet() throws Exception {
        // Price 1.99 times quantity 2 goes out as 3.98, and product goes out as gems:2, encoded as
        // gems%3A2.
        plugin().paymentComplete("tx-1", "gems", 1.99f, 2, "JPY");

        assertTrue(Host.await(() -> !requests("GET /3.0.1234t?").isEmpty()));
        String uri = requests("GET /3.0.1234t?").get(0);
        assertTrue(uri, uri.contains("transaction=tx-1&") && uri.contains("product=gems%3A2&")
                && uri.contains("price=3.98&") && uri.contains("price_currency=JPY&"));
        // The purchase record's name is built from the site id, commodity, 1, the transaction id
        // and sandbox, and ends in sendComplete once it is sent.
        assertTrue(file("1234_commodity_1_tx-1_sandbox_sendComplete").exists());
    }

    /** The app has gone to the background when its session ends. */
    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                PACKAGE, android.os.Process.myPid(), null);
        // Listing the app's own process as IMPORTANCE_CACHED makes it look like a background app.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Drains the service starts already recorded, so that started sees only those made
        // afterwards.
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
        }
    }

    /** Whether a session post carried the stored session with this id. */
    private boolean posted(String sessionId) throws Exception {
        for (String post : requests("POST /r? data=")) {
            if (URLDecoder.decode(post, "UTF-8").contains("\"session_id\":\"" + sessionId + "\"")) {
                return true;
            }
        }
        return false;
    }

    private void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void sessionWithItsEventIsPosted() throws Exception {
        // Each SDK call records a service start, which handle runs before the next call. Two posts
        // result, and the second carries the site id, the level_up event and a Session Stop event.
        inBackground();
        Galnofen.logStartSession(activity);
        handle(started("startSession"));
        Galnofen.logEvent("level_up", null);
        handle(started("logEvent"));
        Galnofen.logEndSession(activity);
        handle(started("stopSession"));

        List<String> posts = requests("POST /r? data=");
        assertEquals(2, posts.size());
        String data = URLDecoder.decode(posts.get(1), "UTF-8");
        assertTrue(data, data.contains("\"site_id\":1234") && data.contains("\"event\":\"level_up\"")
                && data.contains("\"event\":\"Session Stop\""));
    }

    @Test
    public void storedSessionsPastTenIdsWithoutDataAreKeptAndSent() throws Exception {
        inBackground();
        StringBuilder ids = new StringBuilder();
        // Ten ids with no stored file come ahead of old in the session list, and old's file must
        // still be posted.
        for (int i = 0; i < 10; i++) {
            ids.append("lost-").append(i).append('\n');
        }
        write("appdriver_session.list", ids.append("old\n").toString());
        write("appdriver_old", "{\"session_id\":\"old\",\"event\":[]}");
        Galnofen.logStartSession(activity);
        handle(started("startSession"));
        Galnofen.logEndSession(activity);
        handle(started("stopSession"));
        assertTrue(posted("old"));
    }

    @Test
    public void storedSessionThatDoesNotParseIsDroppedAndTheOthersAreSent() throws Exception {
        inBackground();
        // bad's file is not JSON: the start session's service run deletes it and still posts old.
        write("appdriver_session.list", "bad\nold\n");
        write("appdriver_bad", "{not json");
        write("appdriver_old", "{\"session_id\":\"old\",\"event\":[]}");
        Galnofen.logStartSession(activity);
        handle(started("startSession"));
        assertTrue(posted("old"));
        assertFalse(file("appdriver_bad").exists());
        Galnofen.logEndSession(activity);
        handle(started("stopSession"));
    }

    @Test
    public void loadTakeoverShowsThePromotionPageAndExitClosesIt() throws Exception {
        // The listener agrees to show the takeover and ignores every other callback. The plugin is
        // then expected to start an activity from the test activity.
        Galnofen.loadTakeover("appdriver", new TakeoverListener() {
            public void didFinishedLoadingTakeover() {
            }

            public boolean shouldShowTakeover() {
                return true;
            }

            public void onDismissTakeover() {
            }

            public void didFailedToLoadTakeover() {
            }
        }, activity);

        Intent[] started = new Intent[1];
        assertTrue(Host.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        AppDriverPromotionActivity promotion = Robolectric
                .buildActivity(AppDriverPromotionActivity.class, started[0]).setup().get();
        ViewGroup content = promotion.findViewById(android.R.id.content);
        // The content view's first child is the promotion layout, and the layout's first child is
        // its web view.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is the sandbox base URL's promotion path. Its query is signed over identifier
        // and media id 5678, in key order, ahead of the digest.
        assertTrue(url, url.startsWith("https://sandbox.tracking.example/promotion?")
                && url.contains("identifier=" + URLEncoder.encode(started[0].getStringExtra("IDENTIFIER"), "UTF-8") + "&")
                && url.contains("media_id=5678&digest="));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "command://exit"));
        assertTrue(promotion.isFinishing());
    }

    private AppdriverPlugin plugin() throws Exception {
        // Takes the loaded plugin from the SDK's plugin manager to reach calls that Galnofen does
        // not expose.
        return (AppdriverPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("appdriver");
    }

    private File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    /** Tracking requests received that start with the given "METHOD uri". */
    private List<String> requests(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String request : server.tracking) {
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The next service start recorded with the given command, once the SDK has made it. */
    private Intent started(String command) {
        Intent[] found = new Intent[1];
        // Each poll consumes one recorded start, so starts carrying other commands are skipped and
        // lost to later calls.
        assertTrue(command, Host.await(() -> {
            found[0] = shadowOf(activity.getApplication()).getNextStartedService();
            return found[0] != null && command.equals(found[0].getStringExtra("command"));
        }));
        return found[0];
    }

    /** The host's part: runs the recorded service start. */
    private void handle(Intent intent) {
        // Builds the service with the recorded intent, creates it and runs handleIntent on this
        // thread, so its work is done by the time handle returns.
        Robolectric.buildIntentService(AppDriverLogIntentService.class, intent).create().handleIntent();
    }
}
