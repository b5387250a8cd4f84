/*
 * Checks Galnofen.actionComplete in the booted example app. A mapped action key is held in the ppa
 * plugin's store, reported to the server under its mapped id and then removed, while the tapjoy
 * plugin passes its own mapped id to TapjoyConnect. Reports that fail with retry allowed are sent
 * again until they succeed; a refusal without retry drops the action. The helpers read the ppa
 * store's keys and the actions the server recorded, and set a reportActions error on the server.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tapjoy.TapjoyConnect;

import galnofen.android.core.Galnofen;
import galnofen.stubs.Host;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Galnofen.actionComplete: ppa stores the mapped code and reports it; tapjoy passes it on. */
public class PpaTest extends SdkTestCase {

    /** Ids of the actions the ppa plugin still holds. */
    private static List<String> pending() {
        // Keys scoped to the ppa plugin are the actions still waiting to be reported. Checked
        // exceptions are wrapped so the helper can be used inside await lambdas.
        try {
            return Galnofen.INSTANCE.getStore().getKeys(Galnofen.INSTANCE.getPluginManager().getPlugin("ppa"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray recorded() {
        // null until the server records an action, because optJSONArray returns null for an absent
        // key.
        return server.app(PACKAGE).optJSONArray("actions");
    }

    private void failReports(boolean shouldRetry) throws Exception {
        // Makes every reportActions call fail with SERVER_ERROR, with retry allowed or not.
        server.app(PACKAGE).put("errors", new JSONObject().put("reportActions",
                new JSONObject().put("type", "SERVER_ERROR").put("shouldRetry", shouldRetry)));
    }

    @Test
    public void actionIsReportedAndLeavesTheStore() throws Exception {
        Galnofen.actionComplete("tutorial_complete");

        // Waits for all three effects: the server recorded the action, the store is empty and
        // tapjoy was told.
        assertTrue(Host.await(() -> recorded() != null && pending().isEmpty()
                && !TapjoyConnect.getTapjoyConnectInstance().completedActions.isEmpty()));
        assertEquals(1, recorded().length());
        // tutorial_complete is reported under its mapped id, not under the key passed in.
        assertEquals("EXAMPLE_TUTORIAL", recorded().getJSONObject(0).getString("actionId"));
        assertEquals(List.of("example-tapjoy-tutorial"), TapjoyConnect.getTapjoyConnectInstance().completedActions);
    }

    @Test
    public void failedActionIsSentAgainAndOtherKeysAddNothing() throws Exception {
        failReports(true);
        Galnofen.actionComplete("level_up");
        // A null key; like no_mapping below, the test expects it to add no action.
        Galnofen.actionComplete(null);
        // Sends of the plugin's scheduled path, as the 15-second schedule makes them.
        assertTrue(Host.await(() -> {
            // An unmapped key, called again on each poll; the final checks show it never adds an
            // action.
            Galnofen.actionComplete("no_mapping");
            return server.calls("reportActions").size() >= 2;
        }));
        // Removing the error lets the next send succeed.
        server.app(PACKAGE).remove("errors");
        assertTrue(Host.await(() -> {
            Galnofen.actionComplete("no_mapping");
            return pending().isEmpty();
        }));

        // Only level_up was recorded, once, despite several attempts.
        assertEquals(1, recorded().length());
        assertEquals("EXAMPLE_LEVEL_UP", recorded().getJSONObject(0).getString("actionId"));
        // Every reportActions call, failed or not, carried the same single action, so the null and
        // unmapped keys never entered a request.
        for (JSONObject call : server.calls("reportActions")) {
            JSONArray actions = call.getJSONObject("params").getJSONArray("actions");
            assertEquals(recorded().toString(), actions.toString());
        }
    }

    @Test
    public void actionRefusedWithoutRetryIsDropped() throws Exception {
        failReports(false);
        Galnofen.actionComplete("level_up");

        // One call only, yet the store empties: the action is dropped rather than retried.
        assertTrue(Host.await(() -> server.calls("reportActions").size() == 1 && pending().isEmpty()));
        assertEquals(null, recorded());
    }
}
