package galnofen.android.core.plugin.interfaces;

import android.app.Activity;

import galnofen.android.core.plugin.Listeners.TakeoverListener;

/**
 * Every loadTakeover overload takes a listener and an Activity. Implementations are created by
 * PluginLoader through a public no-argument constructor, like any plugin.
 */
public interface TakeoverPlugin extends Plugin
{
    /**
     * Loads a takeover with a specific filler
     *
     * @param placementId The placement ID of the takeover
     * @param filler      The filler that will be used for the takeover
     * @param listener    A listener that will be called on load and on dismiss
     */
    public void loadTakeover(String placementId, String filler, TakeoverListener listener, Activity activity);

    /**
     * Loads a takeover with the default filler
     *
     * @param placementId The placement ID of the takeover
     * @param listener    A listener that will be called on load and on dismiss
     */
    public void loadTakeover(String placementId, TakeoverListener listener, Activity activity);

    /**
     * @param placementId The placement ID of the takeover
     * @param filler      The filler to check
     * @return whether a takeover is available
     */
    public boolean isAvailable(String placementId, String filler);
}
