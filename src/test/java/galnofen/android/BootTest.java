/*
 * Checks how the SDK boots and what a boot leaves behind. It covers where the API key and plugins
 * come from (manifest metadata, a Configuration class, or neither), a boot that fails partway, the
 * extra header sent with envars requests, an envars refresh and its effect on mediation and
 * plugins, lifecycle forwarding, and callbacks that outlive a purge. Each test starts from the
 * example activity the base class has already booted. Tests that need another start call
 * Galnofen.purgeInstance, edit the package metadata or the server's envars, and boot again. Static
 * header state is cleared by reflection where a test depends on it.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.Galnofen;
import galnofen.android.core.api.ApiHeader;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.listener.GalnofenCallback;
import galnofen.android.core.mediation.MediationManager;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.plugins.RecorderPlugin;
import galnofen.stubs.Host;

import com.tapjoy.TapjoyConnect;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The boot jobs: boot, envars refresh, lifecycle, purge and callbacks. */
public class BootTest extends SdkTestCase {

    /**
     * Returns the package's live metadata Bundle held by Robolectric, so puts and removes on it
     * change what the next onCreate reads from the manifest.
     */
    private Bundle metadata() {
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData;
    }

    @Test
    public void bootsFromTheManifestAndLoadsThePreloadPlugins() {
        assertTrue(Galnofen.isReady());
        assertEquals("example-api-key", Galnofen.INSTANCE.getGalnofenContext().getApiKey());
        // Collects the names of the active plugins. containsAll lets other active plugins pass as
        // long as these five are loaded.
        List<String> loaded = new ArrayList<String>();
        for (galnofen.android.core.plugin.interfaces.Plugin plugin : Galnofen.INSTANCE.getPluginManager().getAllActivePlugin()) {
            loaded.add(plugin.getName());
        }
        assertTrue(loaded.containsAll(Arrays.asList("ppa", "analytics", "tapjoy", "version", "inbox")));
    }

    @Test
    public void bootsFromAConfigurationClass() {
        Galnofen.purgeInstance();
        // The purge makes onCreate run a full boot. Removing both manifest sources leaves the
        // class named under galnofen.android.config.class as the only source of the key.
        metadata().remove(Configuration.API_KEY);
        metadata().remove("galnofen.android.config");
        metadata().putString("galnofen.android.config.class", ClassConfiguration.class.getName());
        Galnofen.onCreate(activity);
        assertTrue(Galnofen.isReady());
        // class-key can only come from ClassConfiguration.getApiKey, so the class was created and
        // read.
        assertEquals("class-key", Galnofen.INSTANCE.getGalnofenContext().getApiKey());
    }

    @Test
    public void withoutConfigurationTheSdkStaysUnbootedAndCallsFail() {
        Galnofen.purgeInstance();
        metadata().remove(Configuration.API_KEY);
        metadata().remove("galnofen.android.config");
        Galnofen.onCreate(activity);
        assertFalse(Galnofen.isReady());
        // A one-element array lets the anonymous listener set a flag, since a captured local must
        // be effectively final.
        final boolean[] failed = {false};
        Galnofen.loadTakeover("webview", new TakeoverListener() {
            public void didFinishedLoadingTakeover() {}
            public boolean shouldShowTakeover() { return true; }
            public void onDismissTakeover() {}
            public void didFailedToLoadTakeover() { failed[0] = true; }
        }, activity);
        // Checked without any wait, so the test expects the failure callback to run before
        // loadTakeover returns.
        assertTrue(failed[0]);
    }

    @Test
    public void aBootThatFailsPartwayLeavesTheSdkUnbootedAndTheNextBootWorks() throws Exception {
        Galnofen.purgeInstance();
        // A thread with no Looper: the callback handler can't be made.
        Thread noLooper = new Thread(() -> Galnofen.boot(activity));
        noLooper.start();
        // join makes the failed boot finish before isReady is read.
        noLooper.join();
        assertFalse(Galnofen.isReady());
        // A second boot on the main thread must succeed after the failed one. A non-null mediation
        // manager shows this boot got past its later steps.
        Galnofen.onCreate(activity);
        assertTrue(Galnofen.isReady());
        assertNotNull(Galnofen.INSTANCE.getMediationManager());
    }

    @Test
    public void bootsWithEnvarsThatNameNoPluginsOrWithOldPreferencesOfOtherTypes() throws Exception {
        // The galnofen object has no plugins key. Taking these envars means the SDK holds them
        // when it boots again.
        server.app(PACKAGE).put("envars", new JSONObject().put("galnofen", new JSONObject()));
        ServerEnvars.refresh(server);
        Galnofen.purgeInstance();
        Galnofen.onCreate(activity);
        assertNotNull(Galnofen.INSTANCE.getMediationManager());

        // Stores from before 2.17 are read only while the store folder is empty.
        Galnofen.purgeInstance();
        // Deleting every file empties the store folder, which is the condition under which the
        // older preferences are read.
        for (File file : new File(activity.getFilesDir(), "galnofen/persistentStore").listFiles()) {
            file.delete();
        }
        // Stores a boolean under the Envars preferences name. The boot must cope with a value of a
        // type it does not expect there. commit writes it before onCreate runs.
        activity.getSharedPreferences("galnofen.android.core.services.Envars", Context.MODE_PRIVATE).edit()
                .putBoolean("flag", true).commit();
        Galnofen.onCreate(activity);
        assertNotNull(Galnofen.INSTANCE.getMediationManager());
    }

    @Test
    public void apiKeyWhoseCredentialEncodesWithASlashIsAuthorized() throws Exception {
        // "galnofen.example:example-api-key?" is Z2Fs...rZXk/ in Base64.
        server.app(PACKAGE).put("apiKey", "example-api-key?");
        // The manifest key is set to the same value the server holds for the app.
        metadata().putString(Configuration.API_KEY, "example-api-key?");
        // Changing the server's tapjoy settings makes its envars differ from what the SDK holds.
        // taken can then only become true once this boot's request succeeds.
        ServerEnvars.plugins(server).getJSONObject("tapjoy").put("appId", "new-app-id");
        Galnofen.purgeInstance();
        Galnofen.onCreate(activity);
        assertTrue(Host.await(() -> ServerEnvars.taken(server)));
    }

    /** Forgets the process-wide header and its extra params, as in a new process. */
    private static void newHeader() throws Exception {
        for (String name : new String[] {"apiHeaderCahce", "extraApiHeaderParams"}) {
            // getDeclaredField throws if either name is absent, which fails the test instead of
            // leaving state behind.
            Field field = ApiHeader.class.getDeclaredField(name);
            field.setAccessible(true);
            ((AtomicReference<?>) field.get(null)).set(null);
        }
    }

    @Test
    public void extraApiHeaderGivenAtBootIsSentInTheHeader() throws Exception {
        Galnofen.purgeInstance();
        // Clears the cache first, so the extra params given to boot go into a fresh header.
        newHeader();
        Galnofen.boot(activity, "{\"campaign\":\"spring\"}");
        // The base class's boot made the first getEnvars call after the server reset, so index 1
        // is this boot's request.
        assertTrue(Host.await(() -> server.calls("getEnvars").size() == 2));
        assertEquals("spring", server.calls("getEnvars").get(1).getJSONObject("header").optString("campaign"));
        // Cleared again so later tests do not inherit the campaign param through the static
        // references.
        newHeader();
    }

    @Test
    public void envarsRefreshIsStoredTakenByListenersAndWinsAtTheNextBoot() throws Exception {
        MediationManager mediation = Galnofen.INSTANCE.getMediationManager();
        // In the booted envars, the takeovers zone server-webview gives webview a weight of 1.
        assertEquals(1, mediation.getMediationConfig("takeovers", "server-webview").optInt("webview"));

        // A failed refresh keeps the envars; the next boot reads the stored ones and their log level.
        server.app(PACKAGE).remove("envars");
        Galnofen.purgeInstance();
        Galnofen.onCreate(activity);
        // The second getEnvars call is this boot's refresh, which fails because the app's envars
        // were removed on the server.
        assertTrue(Host.await(() -> server.calls("getEnvars").size() == 2));
        // Only waits for the stored mediation settings to load; its result is not asserted.
        Host.await(() -> false == Galnofen.INSTANCE.getEnvars().getJson("mediation").toString().isEmpty());
        // 120 can only come from the envars stored before the failed refresh.
        assertEquals(120, Galnofen.INSTANCE.getEnvars().getJson("envars").optInt("updateInterval"));
        ShadowLog.clear();
        // The debug line must be filtered out under GALNOFEN, which shows a log level above debug
        // was applied at this boot.
        new galnofen.android.util.Logger(BootTest.class).d("debug line");
        assertTrue(ShadowLog.getLogsForTag("GALNOFEN").isEmpty());
    }

    @Test
    public void refreshedEnvarsDisableAndReconfigurePlugins() throws Exception {
        MediationManager mediation = Galnofen.INSTANCE.getMediationManager();
        // A baseline before the refresh: webview mediates and an unknown zone does not.
        assertTrue(mediation.canMediateTakeover("webview"));
        assertFalse(mediation.canMediateTakeover("no-such-zone"));
        // These edits change the JSON the server answers with. refresh then waits until the SDK
        // holds the same JSON.
        ServerEnvars.plugins(server).getJSONObject("webview").put("enabled", false);
        ServerEnvars.plugins(server).getJSONObject("tapjoy").put("appId", "new-app-id");
        ServerEnvars.refresh(server);
        // The test expects the same MediationManager instance to see the change, so a refresh
        // updates it in place.
        assertFalse(mediation.canMediateTakeover("webview"));
        // The tapjoy plugin passed the new appId on to the TapjoyConnect instance.
        assertEquals("new-app-id", TapjoyConnect.getTapjoyConnectInstance().appId);
    }

    @Test
    public void lifecycleReachesEachLoadedPluginOnce() throws Exception {
        // Adds a recorder plugin with empty settings and reboots, so the plugin is loaded from the
        // start and sees onCreate.
        ServerEnvars.plugins(server).put("recorder", new JSONObject());
        ServerEnvars.refresh(server);
        Galnofen.purgeInstance();
        Galnofen.onCreate(activity);
        Galnofen.onStart(activity);
        Galnofen.onResume(activity);
        Galnofen.onPause(activity);
        Galnofen.onStop(activity);
        Galnofen.onRestart(activity);
        Galnofen.onDestroy(activity);
        Galnofen.onActivityResult(activity, 7, 0, null);
        // Waits for eight calls, one per lifecycle method. The equality check then rules out
        // duplicates, fixes the order and checks that request code 7 reached onActivityResult.
        assertTrue(Host.await(() -> RecorderPlugin.calls.size() >= 8));
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart",
                "onDestroy", "onActivityResult:7"), RecorderPlugin.calls);
    }

    /**
     * getCallback returns one object of this interface. Per the asserts below, its greet reaches
     * each registered implementation in the order they were added.
     */
    public interface Greeting extends GalnofenCallback {
        void greet(List<String> sink);
    }

    public static class English implements Greeting {
        public void greet(List<String> sink) { sink.add("hello"); }
    }

    public static class French implements Greeting {
        public void greet(List<String> sink) { sink.add("bonjour"); }
    }

    /**
     * Declares no methods of its own, so greet is inherited from the parent. It is used to check
     * dispatch of inherited methods.
     */
    public interface LoudGreeting extends Greeting {
    }

    /**
     * Registered as a LoudGreeting. Only it answers through the LoudGreeting proxy; English and
     * French, registered as Greeting, do not.
     */
    public static class Shout implements LoudGreeting {
        public void greet(List<String> sink) { sink.add("HELLO"); }
    }

    @Test
    public void purgeThenBootBuildsAfreshAndCallbacksSurvive() {
        // Kept to show that booting after a purge builds a new PluginManager.
        PluginManager before = Galnofen.INSTANCE.getPluginManager();
        English english = new English();
        // Added before the purge; the test expects both callbacks to still be registered after the
        // reboot.
        Galnofen.addCallback(english);
        Galnofen.addCallback(new French());
        Galnofen.purgeInstance();
        assertFalse(Galnofen.isReady());
        Galnofen.onCreate(activity);
        assertTrue(Galnofen.isReady());
        assertNotSame(before, Galnofen.INSTANCE.getPluginManager());

        List<String> sink = new ArrayList<String>();
        Galnofen.<Greeting>getCallback(Greeting.class).greet(sink);
        assertEquals(Arrays.asList("hello", "bonjour"), sink);
        // Removing the same instance that was added drops only that callback.
        Galnofen.removeCallback(english);
        sink.clear();
        Galnofen.<Greeting>getCallback(Greeting.class).greet(sink);
        assertEquals(Arrays.asList("bonjour"), sink);
        // Still true after the removal, because French remains.
        assertTrue(Galnofen.hasCallback(Greeting.class));

        // A method of the parent interface, called on the child's proxy, reaches the child's callbacks.
        Galnofen.addCallback(new Shout());
        sink.clear();
        Galnofen.<LoudGreeting>getCallback(LoudGreeting.class).greet(sink);
        assertEquals(Arrays.asList("HELLO"), sink);
    }

    /** A Configuration named by galnofen.android.config.class. */
    public static class ClassConfiguration implements Configuration {
        public String getApiKey() { return "class-key"; }
        /**
         * Names only the inbox plugin; the test checks only the key that comes from this class.
         */
        public String getBundleConfiguration() { return "{\"galnofen\":{\"plugins\":{\"inbox\":{}}}}"; }
    }
}
