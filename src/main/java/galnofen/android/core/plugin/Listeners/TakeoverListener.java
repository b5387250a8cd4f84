package galnofen.android.core.plugin.Listeners;

/**
 * Listener to be implemented to receive takeover loading events.
 *
 */
public interface TakeoverListener {


    /**
     * A event method called when takeover finished loading
     */
    void didFinishedLoadingTakeover();

    /**
     * This will ask the listener on whether or not takeover should be shown
     * @return
     *      true if takeover should be shown
     *      false otherwise
     */
    boolean shouldShowTakeover();

    /**
     * This will be called when takeover is dismissed
     */
    void onDismissTakeover();

    /**
     * This will be called when takeover failed to load
     */
    void didFailedToLoadTakeover();
}
