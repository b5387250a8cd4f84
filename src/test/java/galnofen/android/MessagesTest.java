/*
 * Checks Galnofen.checkMessages in the booted example app. Text and credits messages from the
 * inbox, tapjoy and w3i plugins are merged into one report, overlapping tapjoy credit queries get
 * empty replies, a call with no types or no listener asks nothing, and a failing inbox still
 * yields a report. The shared listener appends each report, either a message list or an exception,
 * to a list that the tests poll through Host.await.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tapjoy.TapjoyConnect;

import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.CreditsMessage;
import galnofen.android.core.messages.Message;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.messages.TextMessage;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.plugins.TapjoyPlugin;
import galnofen.stubs.Host;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** Galnofen.checkMessages: every MessagesPlugin answers into one report. */
public class MessagesTest extends SdkTestCase {

    /** Each report the listener got: the messages, or the failure. */
    private final List<Object> reports = new CopyOnWriteArrayList<Object>();

    /**
     * Both callbacks only append, so the size of reports is the number of answers received.
     */
    private final MessagesListener listener = new MessagesListener() {
        @Override
        public void onMessagesReceived(List<Message> messages) {
            reports.add(messages);
        }

        @Override
        public void onMessagesFailed(GalnofenException error) {
            reports.add(error);
        }
    };

    @Test
    public void inboxTapjoyAndW3iMessagesArriveInOneReport() {
        Galnofen.checkMessages(listener, MessageType.Text, MessageType.Credits);

        assertTrue(Host.await(() -> !reports.isEmpty()));
        // Exactly one report although several plugins answer, so the answers are merged before the
        // listener is called.
        assertEquals(1, reports.size());
        // A TreeSet makes the check independent of the order in which plugins answered. It would
        // also collapse identical lines; the two w3i entries differ in credits, so both remain.
        TreeSet<String> got = new TreeSet<String>();
        for (Message message : (List<Message>) reports.get(0)) {
            // Credits messages show their credit count. Any other message is cast to TextMessage,
            // so a third message type would throw a ClassCastException here.
            got.add(message.getSourcePlugin() + " " + message.getSubject() + " " + (message instanceof CreditsMessage
                    ? ((CreditsMessage) message).getCredits() : ((TextMessage) message).getText()));
        }
        assertEquals(new TreeSet<String>(List.of(
                "inbox Welcome Thanks for playing Galnofen Example.",
                "inbox Daily bonus 50",
                "galnofen.android.plugins.TapjoyPlugin TapjoyPoint 150",
                "galnofen.android.plugins.W3iPlugin W3iBalance 100",
                "galnofen.android.plugins.W3iPlugin W3iBalance 25")), got);
        // After the reported 150 credits, TapjoyConnect is left at zero points.
        assertEquals(0, TapjoyConnect.getTapjoyConnectInstance().points);
    }

    @Test
    public void creditsChecksDuringATapjoyQueryGetEmptyRepliesNotASecondQuery() throws Exception {
        // Calls the tapjoy plugin directly, so no other plugin adds to the reports.
        TapjoyPlugin tapjoy = (TapjoyPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("tapjoy");
        // Three calls in a row, made while the first query is still open.
        for (int i = 0; i < 3; i++) {
            tapjoy.checkMessages(listener, MessageType.Credits);
        }
        assertTrue(Host.await(() -> reports.size() == 3));
        // The first two replies are empty lists, and the one query's 150 credits go to the third
        // report.
        assertEquals(List.of(List.of(), List.of()), reports.subList(0, 2));
        assertEquals(150, ((CreditsMessage) ((List<?>) reports.get(2)).get(0)).getCredits());
    }

    @Test
    public void noTypesOrNoListenerAsksNothing() {
        // No types gives a failure report. A null listener gives nothing, since there is nothing
        // to report to.
        Galnofen.checkMessages(listener);
        Galnofen.checkMessages(null, MessageType.Text);

        assertEquals(1, reports.size());
        assertTrue(reports.get(0) instanceof GalnofenException);
        // Had either sent readMessages, it would have gone out before this one.
        Galnofen.checkMessages(listener, MessageType.Text);
        assertTrue(Host.await(() -> reports.size() == 2));
        // Only this last call reached the server with readMessages.
        assertEquals(1, server.calls("readMessages").size());
    }

    @Test
    public void failingInboxStillReportsTheOtherPluginsAnswers() throws Exception {
        // The server fails readMessages with shouldRetry false, so the inbox must not ask again.
        server.app(PACKAGE).put("errors", new JSONObject()
                .put("readMessages", new JSONObject().put("type", "SERVER_ERROR").put("shouldRetry", false)));

        Galnofen.checkMessages(listener, MessageType.Text);

        assertTrue(Host.await(() -> !reports.isEmpty()));
        // One report holding an empty list, not an exception: the inbox failure is left out of the
        // merged answer, and in the first test only the inbox gave text messages.
        assertEquals(List.of(List.of()), reports);
        // A single request, so there was no retry.
        assertEquals(1, server.calls("readMessages").size());
    }
}
