package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.inmobi.adtracker.androidsdk.IMAdTracker;

import galnofen.android.core.Galnofen;
import galnofen.stubs.Host;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Galnofen.logEvent, logStartSession and logEndSession reach every loaded AnalyticsPlugin. */
public class AnalyticsTest extends SdkTestCase {

    /**
     * Opens the per-package analytics database read-only and counts the rows of its analytics
     * table, closing the database even if the count fails.
     */
    private long storedRows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("GalnofenAnalytics-" + PACKAGE + ".db")
                .getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "analytics");
        } finally {
            db.close();
        }
    }

    /** "ev sid params" of each event the server took. */
    private Set<String> uploaded() {
        // The TreeSet keeps rows sorted and merges exact duplicates. A missing events array gives
        // an empty set.
        Set<String> events = new TreeSet<String>();
        JSONArray held = server.app(PACKAGE).optJSONArray("events");
        for (int i = 0; held != null && i < held.length(); i++) {
            JSONObject event = held.optJSONObject(i);
            events.add(event.optString("ev") + " " + event.optString("sid") + " " + event.optJSONObject("params"));
        }
        return events;
    }

    @Test
    public void eventsAndSessionsReachEveryAnalyticsPlugin() throws Exception {
        // The analytics plugin uploads every second from the next boot on.
        ServerEnvars.plugins(server).getJSONObject("analytics").put("uploadIntervalSecs", 1);
        ServerEnvars.refresh(server);
        // Purging and recreating the SDK makes the one-second upload interval take effect. Idling
        // the main looper lets the boot finish before the baseline counts are read.
        Galnofen.purgeInstance();
        Galnofen.onCreate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        int flurrySessions = FlurryAgent.sessionCount;
        int inmobiSessions = IMAdTracker.startedSessions;
        int flurryEvents = FlurryAgent.events.size();
        Galnofen.logEndSession(activity);
        Galnofen.logStartSession(activity);
        Galnofen.logEvent("level_up", Map.of("level", "2"));

        assertTrue(Host.await(() -> uploaded().size() >= 3 && IMAdTracker.startedSessions > inmobiSessions
                && FlurryAgent.sessionCount > flurrySessions && FlurryAgent.events.size() > flurryEvents));
        // The rows of the session the event joined; the first boot's session is uploaded too.
        String sid = "";
        // Keeps the sid of the level_up row; in "ev sid params", split index 1 is the sid.
        for (String row : uploaded()) {
            sid = row.startsWith("level_up ") ? row.split(" ")[1] : sid;
        }
        Set<String> session = new TreeSet<String>();
        for (String row : uploaded()) {
            if (row.split(" ")[1].equals(sid)) {
                session.add(row);
            }
        }
        // The session the event joined must hold exactly a start, an end and the event. The two
        // session markers carry null params.
        assertEquals(Set.of("sess.start " + sid + " null", "sess.end " + sid + " null",
                "level_up " + sid + " {\"level\":\"2\"}"), session);
        // Once uploaded, the rows are expected to leave the local table.
        assertTrue(Host.await(() -> storedRows() == 0));

        FlurryAgent.Event flurried = FlurryAgent.events.get(flurryEvents);
        assertEquals("level_up", flurried.name);
        assertEquals(Map.of("level", "2"), flurried.params);
        assertEquals(flurrySessions + 1, FlurryAgent.sessionCount);
        assertEquals(inmobiSessions + 1, IMAdTracker.startedSessions);
    }

    @Test
    public void inmobiSessionStoppedOnPauseStartsAgainOnResume() {
        controller.pause().resume();
        assertTrue(Host.await(() -> "example-app-id".equals(IMAdTracker.sessionAppId)));
    }

    @Test
    public void emptyEventNameIsDropped() {
        int before = FlurryAgent.events.size();
        // Only "after" may reach Flurry: the empty-named event is dropped, so the count grows by
        // exactly one.
        Galnofen.logEvent("", Map.of("level", "2"));
        Galnofen.logEvent("after", null);

        assertTrue(Host.await(() -> FlurryAgent.events.size() > before));
        assertEquals("after", FlurryAgent.events.get(before).name);
        assertEquals(before + 1, FlurryAgent.events.size());
    }

    @Test
    public void mdotmReportsTheInstallToItsEventUrl() {
        // Scans the root view's children for WebViews and keeps the last loaded URL of the last
        // one found.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        String url = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof WebView) {
                url = shadowOf((WebView) child).getLastLoadedUrl();
            }
        }
        // Compares the URL only up to "&deviceid=", leaving out the device-specific tail. The
        // usertoken must be the SDK's install id.
        assertEquals("http://ads.mdotm.com/ads/event.php?appid=" + PACKAGE + "&usertoken="
                + Galnofen.INSTANCE.getGalnofenContext().getDeviceId().getInstallId() + "&eventid=install&transactionid=",
                url.substring(0, url.indexOf("&deviceid=")));
    }
}
