package galnofen.android.core.plugin.Listeners;

import java.util.List;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.Message;

/**
 * Listener to be implemented to receive message loading events.
 *
 */
public interface MessagesListener {

    /**
     * Event for a successful response.
     *
     * @param messages The list of received messages.
     */
    void onMessagesReceived(List<Message> messages);

    /**
     * Event on failed messages.
     *
     * @param error The {@link GalnofenException} describing the failure.
     */
    void onMessagesFailed(GalnofenException error);

}
