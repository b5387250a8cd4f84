/*
 * Drives the SDK's version check against the stub server and reads the result from Robolectric's
 * latest alert dialog. A newer version shows an update dialog whose positive button opens the
 * store page. A critical version is kept and shown again to a later activity. With autoCheck set,
 * creating an activity runs the check by itself.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import galnofen.android.core.Galnofen;
import galnofen.example.ExampleActivity;
import galnofen.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Galnofen.checkVersionUpdate and autoCheck: the server's answer shows the VersionDialog. */
public class VersionTest extends SdkTestCase {

    /**
     * Answers the latest alert dialog only while it is showing, so a dismissed dialog counts as
     * none; the tests poll it through Host.await.
     */
    private static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void newUpdateShowsDialogAndUpdateOpensMarket() throws Exception {
        // A null activity is passed first; the single checkAppVersion call counted at the end
        // covers this call too, so it reaches no server.
        Galnofen.checkVersionUpdate(null);
        Galnofen.checkVersionUpdate(activity);

        assertTrue(Host.await(() -> shown() != null));
        assertEquals("A new version of Galnofen Example is available.", shadowOf(shown()).getMessage());
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the started market intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=galnofen.example", market.getDataString());

        // Inside checkIntervalSecs a new update is not asked for again.
        Galnofen.checkVersionUpdate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves time for any request from the SDK's thread pools to reach the server before the
        // calls are counted.
        Thread.sleep(300);
        assertEquals(1, server.calls("checkAppVersion").size());
    }

    @Test
    public void criticalUpdateIsKeptAndShownAgainWithoutAsking() throws Exception {
        // The stub server answers checkAppVersion with this held version object whenever it is
        // newer than the app's version, so critical reaches the SDK.
        server.app(PACKAGE).getJSONObject("version").put("critical", true);

        Galnofen.checkVersionUpdate(activity);
        assertTrue(Host.await(() -> shown() != null));
        AlertDialog first = shown();
        assertEquals("Critical Update", shadowOf(first).getTitle());
        assertFalse(shadowOf(first).isCancelable());
        // On a critical dialog the negative button finishes the owning activity instead of only
        // closing the dialog.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        ExampleActivity next = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Galnofen.checkVersionUpdate(next);
        // Waits for a dialog other than the first, so the earlier dialog cannot satisfy the
        // condition.
        assertTrue(Host.await(() -> shown() != null && shown() != first));
        assertSame(next, shown().getOwnerActivity());
        // Still one call: the kept critical update is shown again without asking the server.
        assertEquals(1, server.calls("checkAppVersion").size());
    }

    @Test
    public void autoCheckChecksFromOnCreate() throws Exception {
        server.app(PACKAGE).getJSONObject("envars").getJSONObject("galnofen").getJSONObject("plugins")
                .getJSONObject("version").put("autoCheck", true);
        // The envars are fetched again and awaited, so autoCheck is set before the activity is
        // built.
        Galnofen.INSTANCE.getEnvars().update();
        assertTrue(Host.await(() -> Galnofen.INSTANCE.getEnvars().getJson("version").optBoolean("autoCheck")));

        // setup() runs onCreate, and no checkVersionUpdate call is made here, so the dialog can
        // only come from the automatic check.
        ExampleActivity next = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(Host.await(() -> shown() != null));
        assertSame(next, shown().getOwnerActivity());
    }
}
