package galnofen.android.core.plugin.interfaces;

import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.Listeners.MessagesListener;

/**
 * One listener receives results for all requested types. Passing no types gives an empty array.
 */
public interface MessagesPlugin extends Plugin
{

    /**
     * @param listeners
     *            The listeners to be used with the messages loading event.
     * @param types
     *            The types of messages to get.
     */
    void checkMessages(MessagesListener listeners, MessageType... types);
}
