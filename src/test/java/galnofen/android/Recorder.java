package galnofen.android;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.Message;
import galnofen.android.core.plugin.Listeners.OffersListener;

/**
 * A takeover (and offers) listener as an app writes one: always lets the takeover show, and
 * records each callback in order ("finished", "dismissed", "failed", "messages N",
 * "messagesFailed").
 */
class Recorder implements OffersListener {
    final List<String> events = new ArrayList<String>();

    public void didFinishedLoadingTakeover() { events.add("finished"); }
    public boolean shouldShowTakeover() { return true; }
    public void onDismissTakeover() { events.add("dismissed"); }
    public void didFailedToLoadTakeover() { events.add("failed"); }
    public void onMessagesReceived(List<Message> messages) { events.add("messages " + messages.size()); }
    public void onMessagesFailed(GalnofenException error) { events.add("messagesFailed"); }
}
