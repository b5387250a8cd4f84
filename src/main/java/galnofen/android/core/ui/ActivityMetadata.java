package galnofen.android.core.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import galnofen.android.core.plugin.Listeners.TakeoverListener;

/**
 * Describes how GalnofenActivity is built: the view and layout, optional theme and animation, the
 * listener, and the handler that owns the request.
 */
public interface ActivityMetadata {
    TakeoverListener getListener();

    ViewGroup.LayoutParams getLayoutParams();

    View getView();

    /**
     * It is used to modify the Intent which is used to start the
     * GalnofenActivity, and it is guaranteed that the intent is finally passed
     * to the newly created activity.
     * 
     * @param intent
     *            : Intent passed to the start GalnofenActivity.
     */
    void modifyIntent(Intent intent);

    /**
     * A value of 0 keeps the activity's default theme, because GalnofenActivity calls setTheme only
     * for a non-zero id.
     */
    int getTheme();

    /**
     * A value of 0 leaves the window animation and dimming unchanged.
     */
    int getAnimation();

    GalnofenActivityHandler getGalnofenActivityHandler();

}
