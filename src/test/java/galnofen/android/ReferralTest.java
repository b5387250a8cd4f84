/*
 * Checks the install referral flow in the booted example app. An INSTALL_REFERRER broadcast is
 * stored as pending and its referrer is handed to w3i's ReferralReceiver. After a resume the
 * referral is sent to the server once and marked done. state reads the installed key from a
 * plain-text Store with an InstallationTracker as its owner.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.w3i.advertiser.ReferralReceiver;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.services.InstallationTracker;
import galnofen.android.core.services.Store;
import galnofen.stubs.Host;

import org.json.JSONArray;
import org.junit.Test;

/** Install referral: the INSTALL_REFERRER broadcast is stored, passed to w3i and sent once. */
public class ReferralTest extends SdkTestCase {

    /** The referral's state in the tracker's store. */
    private String state() {
        try {
            // Builds a new Store and tracker on each call. The tests poll this value as it moves
            // from pending to done.
            return new Store(activity, null, Store.ENCRYPTION_POLICY_PLAIN).get("installed", new InstallationTracker(activity));
        } catch (GalnofenException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void referralIsPassedOnAndSentOnce() throws Exception {
        // Cleared so the later check can only see this broadcast's referrer.
        ReferralReceiver.lastReferrer = null;
        // setPackage limits the broadcast to the example app's receivers.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(PACKAGE)
                .putExtra("referrer", "utm_source=example&utm_campaign=launch"));
        assertTrue(Host.await(() -> "pending".equals(state())));

        // The resume is what makes the tracker send the pending referral.
        controller.pause().resume();
        assertTrue(Host.await(() -> "done".equals(state())));
        JSONArray referrals = server.app(PACKAGE).getJSONArray("referrals");
        assertEquals(1, referrals.length());
        assertEquals("utm_source=example&utm_campaign=launch", referrals.getJSONObject(0).getString("referrer"));
        assertEquals("utm_source=example&utm_campaign=launch", ReferralReceiver.lastReferrer);

        // Resumes schedule the tracker again; a done referral sends nothing.
        controller.pause().resume();
        // There is no state change to wait for here, so a fixed sleep gives the tracker time to
        // send before the call count is read.
        Thread.sleep(300);
        assertEquals(1, server.calls("setInstallReferrer").size());
    }

    @Test
    public void referralWithoutExtrasIsSentOnce() throws Exception {
        // A broadcast with no referrer extra is still stored and then sent once.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(PACKAGE));
        assertTrue(Host.await(() -> "pending".equals(state())));
        controller.pause().resume();
        assertTrue(Host.await(() -> "done".equals(state())));
        assertEquals(1, server.calls("setInstallReferrer").size());
    }
}
