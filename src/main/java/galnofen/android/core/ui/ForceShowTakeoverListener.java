/*
 * Takeover listener whose shouldShowTakeover always answers true and whose load, failure and
 * dismiss callbacks do nothing, so it never vetoes a takeover.
 */
package galnofen.android.core.ui;

import galnofen.android.core.plugin.Listeners.TakeoverListener;

public class ForceShowTakeoverListener implements TakeoverListener {

    @Override
    public void didFinishedLoadingTakeover() {

    }

    @Override
    public boolean shouldShowTakeover() {
        return true;
    }

    @Override
    public void onDismissTakeover() {

    }

    @Override
    public void didFailedToLoadTakeover() {

    }

}
