/*
 * Checks offers in the booted example app: the feed built from the envars, the chooser dialog
 * opened by showOffers, the takeover launched for the chosen item, and what the Recorder listener
 * hears. With several items showOffers shows a list dialog. With one usable item it launches that
 * item directly. Items whose zone cannot be mediated are dropped from the feed. With no network
 * the listener hears only failed.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.tapjoy.TapjoyConnect;

import java.util.Arrays;

import galnofen.android.core.Galnofen;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.stubs.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Offers from the booted example app: Galnofen.hasOffers, getOffers and showOffers.
 */
public class OffersTest extends SdkTestCase {

    @Test
    public void chosenOfferLaunchesAndCreditsAreCheckedAfterTheDismissal() {
        assertTrue(Galnofen.hasOffers());
        // The example envars give three offering items.
        assertEquals(3, Galnofen.getOffers().optJSONArray("offeringItems").length());
        // Snapshot of the tapjoy wall count, so the click can be shown to add exactly one.
        int walls = TapjoyConnect.getTapjoyConnectInstance().offersShown;
        Recorder rec = new Recorder();
        Galnofen.showOffers(rec, activity);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        // Clicks the second entry, which opens a tapjoy offer wall according to the count check
        // below.
        shadowOf(chooser).clickOnItem(1);
        Host.await(() -> !rec.events.isEmpty());
        assertEquals(walls + 1, TapjoyConnect.getTapjoyConnectInstance().offersShown);
        // Pausing and resuming the activity dismisses the wall. The listener then hears finished
        // and dismissed, followed by a messages report.
        controller.pause().resume();
        Host.await(() -> rec.events.size() >= 3);
        assertEquals(Arrays.asList("finished", "dismissed"), rec.events.subList(0, 2));
        // Only the messages prefix is checked, not the count.
        assertTrue(rec.events.get(2).startsWith("messages "));
    }

    @Test
    public void feedKeepsOnlyMediatableZonesAndOneItemLaunchesAtOnce() throws Exception {
        // One item in a zone that can be mediated and one in an unknown zone.
        JSONArray items = new JSONArray().put(new JSONObject().put("title", "Web").put("zone", "webview"))
                .put(new JSONObject().put("title", "None").put("zone", "nosuchzone"));
        ServerEnvars.plugins(server).getJSONObject("offers").put("offeringItems", items);
        ServerEnvars.refresh(server);
        JSONArray feed = Galnofen.getOffers().optJSONArray("offeringItems");
        // Only the webview item is left in the feed.
        assertEquals(1, feed.length());
        assertEquals("Web", feed.optJSONObject(0).optString("title"));
        // With a single item left, showOffers starts its takeover activity directly and shows no
        // chooser dialog.
        Galnofen.showOffers(new Recorder(), activity);
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(GalnofenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offersWithoutItemsOrWithoutMessagesStillAnswer() throws Exception {
        JSONObject offers = ServerEnvars.plugins(server).getJSONObject("offers");
        // remove returns the old array, so it can be put back below.
        Object items = offers.remove("offeringItems");
        ServerEnvars.refresh(server);
        // A missing offeringItems key still yields an empty array in the feed; getJSONArray would
        // throw if the key were absent.
        assertEquals(0, Galnofen.getOffers().getJSONArray("offeringItems").length());
        // Restores the items and removes messages. showOffers must still build the three-item
        // chooser.
        offers.put("offeringItems", items).remove("messages");
        ServerEnvars.refresh(server);
        Galnofen.showOffers(new Recorder(), activity);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void noOffersWhenNoZoneCanMediate() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, hasOffers is false and showOffers reports only failed.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Galnofen.hasOffers());
        Recorder rec = new Recorder();
        Galnofen.showOffers(rec, activity);
        Host.await(() -> !rec.events.isEmpty());
        assertEquals(Arrays.asList("failed"), rec.events);
    }
}
