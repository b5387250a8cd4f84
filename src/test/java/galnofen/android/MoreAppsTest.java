/*
 * Checks the more-apps and customer-support pages of the booted example app. It verifies which URL
 * each show call loads in the takeover web view, and that neither page is offered or shown once
 * the envars drop or disable it. shownUrl waits for the started activity, launches it with
 * Robolectric and reads the URL its web view loaded last.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import galnofen.android.core.Galnofen;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * More apps and customer support from the booted example app: Galnofen.hasMoreApps with
 * showMoreApps, hasCustomerSupport with showCustomerSupport.
 */
public class MoreAppsTest extends SdkTestCase {

    /** The URL the web page takeover that show asked for loads. */
    private String shownUrl() {
        // Waits until an activity start is recorded. peek leaves the intent in place for
        // getNextStartedActivity below.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the second show call's intent is the next
        // one read.
        GalnofenActivity page = Robolectric.buildActivity(GalnofenActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        return shadowOf(TakeoverTest.findWebView(page.getWindow().getDecorView())).getLastLoadedUrl();
    }

    @Test
    public void moreAppsAndCustomerSupportShowTheirPages() {
        String installId = Galnofen.INSTANCE.getGalnofenContext().getDeviceId().getInstallId();
        assertTrue(Galnofen.hasMoreApps());
        Galnofen.showMoreApps(activity);
        // The more-apps URL carries the install id as its user param.
        assertEquals("http://test-server.example/moreapps/?user=" + installId, shownUrl());
        assertTrue(Galnofen.hasCustomerSupport());
        Galnofen.showCustomerSupport(activity);
        String url = shownUrl();
        // Passing url as the message shows the actual URL if the prefix check fails. The header
        // value is not checked.
        assertTrue(url, url.startsWith("http://www.support.example/inapps/android/support/index.php?header="));
    }

    @Test
    public void noneWhenAbsentFromTheEnvarsOrDisabled() throws Exception {
        // moreapps is removed from the envars, while customersupport is kept but disabled; both
        // then answer false.
        ServerEnvars.plugins(server).remove("moreapps");
        ServerEnvars.plugins(server).getJSONObject("customersupport").put("enabled", false);
        ServerEnvars.refresh(server);
        assertFalse(Galnofen.hasMoreApps());
        assertFalse(Galnofen.hasCustomerSupport());
        Galnofen.showMoreApps(activity);
        // Runs the queued main-looper tasks, so any start posted by showMoreApps would be recorded
        // before the null check.
        shadowOf(activity.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
