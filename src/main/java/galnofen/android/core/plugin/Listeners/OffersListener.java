package galnofen.android.core.plugin.Listeners;

/**
 * Listener for showOffers: the chosen offer loads as a takeover, then Credits messages are
 * checked.
 */
public interface OffersListener extends TakeoverListener, MessagesListener {
}
