package galnofen.android.core.listener;

/**
 * The interface that an app's callback interfaces extend; Callbacks files a callback under each
 * of its interfaces that extends this one.
 */
public interface GalnofenCallback {
}
