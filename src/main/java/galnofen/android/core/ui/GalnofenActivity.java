/*
 * Hosts a takeover screen whose content and window settings come from a handler registered under a
 * request id. startActivity puts the handler in a static map and launches the activity with that
 * id as an intent extra. onCreate reads the id back, looks up the handler, links itself to it and
 * builds its window from the handler's ActivityMetadata. The static map is the only link between
 * the caller and the new instance, so registration must happen before the launch. Back presses and
 * errors go to the handler, which decides when the activity finishes and when the entry is
 * removed.
 */
package galnofen.android.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

public class GalnofenActivity extends Activity {

    public static final String KEY_THEME = "theme";

    private int theme;

    /**
     * Extra key that carries the request id from startActivity to onCreate.
     */
    private final static String MUNERISREQUESTIDKEY = "galnofenRequestID";

    /**
     * Registry from request id to handler, shared by every instance. An entry is present from
     * putGalnofenActivity until removeGalnofenActivity, and isGalnofenActivityActive reports that
     * presence. A second put with the same id replaces the earlier handler.
     */
    private final static AtomicReference<HashMap<String, GalnofenActivityHandler>> handlers = new AtomicReference<HashMap<String, GalnofenActivityHandler>>(
            new HashMap<String, GalnofenActivityHandler>());

    private String requestId;

    private GalnofenActivityHandler galnofenActivityHandler;

    private static Logger logger = new Logger(GalnofenActivity.class);

    public synchronized static void startActivity(final Context context, GalnofenActivityHandler galnofenActivityHandler)
            throws GalnofenException {
        final ActivityMetadata activityMetadata = galnofenActivityHandler.getActivityMetadata();
        if (context != null && activityMetadata != null && activityMetadata.getListener() != null
                && activityMetadata.getLayoutParams() != null) {
            Intent intent = new Intent(context, GalnofenActivity.class);
            activityMetadata.modifyIntent(intent);
            // Added after modifyIntent, so the request id wins over any extra that modifyIntent
            // put under the same key.
            intent.putExtra(GalnofenActivity.MUNERISREQUESTIDKEY, galnofenActivityHandler.getRequestId());
            // Registered before the launch because onCreate in the new instance can find its
            // handler only through this map.
            GalnofenActivity.putGalnofenActivity(galnofenActivityHandler.getRequestId(), galnofenActivityHandler);
            context.startActivity(intent);
        } else {
            throw new GalnofenException(new IllegalArgumentException(" Error in starting Galnofen activity, argument empty"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Intent intent = this.getIntent();
            Bundle extras = intent.getExtras();
            if (extras.containsKey(MUNERISREQUESTIDKEY)) {
                this.requestId = extras.getString(MUNERISREQUESTIDKEY);
                this.galnofenActivityHandler = GalnofenActivity.getGalnofenActivityHandler(this.requestId);
                // Links the handler back to this instance so that the handler's onClose can call
                // finish on it.
                this.galnofenActivityHandler.setGalnofenActivity(this);
            }

            ActivityMetadata activityMetadata = this.galnofenActivityHandler.getActivityMetadata();

            if (activityMetadata.getTheme() != 0) {
                setTheme(activityMetadata.getTheme());
            }

            if (activityMetadata.getAnimation() != 0) {
                // The animation id is written into the window's attribute object. setAttributes
                // then applies it together with a dim amount of 0, so the window behind is not
                // dimmed. Neither change is made when the animation id is 0.
                getWindow().getAttributes().windowAnimations = activityMetadata.getAnimation();
                Window window = getWindow();
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.dimAmount = 0.0f;
                window.setAttributes(lp);

            }

            View view = activityMetadata.getView();
            if (view == null) {
                throw new GalnofenException("null view");
            }
            this.setContentView(view);

        } catch (Exception e) {
            // Without a view or a registered handler nothing can show, so the activity closes.
            finish();
            if (this.galnofenActivityHandler != null) {
                this.galnofenActivityHandler.onError();
            }
        }
        // Runs after the try/catch on both paths, including after finish() has been called.
        super.onCreate(savedInstanceState);
    }

    public static void putGalnofenActivity(String requestId, GalnofenActivityHandler galnofenActivityHandler) {
        handlers.get().put(requestId, galnofenActivityHandler);
    }

    public static GalnofenActivityHandler getGalnofenActivityHandler(String requestId) {
        return handlers.get().get(requestId);
    }

    public static void removeGalnofenActivity(String requestId) {
        handlers.get().remove(requestId);
    }

    public static boolean isGalnofenActivityActive(String requestId) {
        return handlers.get().containsKey(requestId);
    }

    /**
     * Counts every registered handler; actName does not filter the result.
     */
    private static int getGalnofenActivityCount(String actName) {
        return handlers.get().size();
    }

    @Override
    public void setTheme(int resid) {

        super.setTheme(resid);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so the handler's onClose decides whether to finish.
        // With GalnofenWebviewActivityHandler, back does nothing once the request id has been
        // removed from the registry.
        this.galnofenActivityHandler.onClose();
    }

}
