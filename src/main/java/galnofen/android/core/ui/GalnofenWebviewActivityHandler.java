/*
 * Ties one request id to its GalnofenActivity and also acts as a TakeoverListener that forwards
 * events to the listener in its ActivityMetadata. Closing, dismissing and errors all end in
 * onDismiss. onDismiss removes the registry entry before notifying the listener, so any later
 * close or dismiss for the same id does nothing.
 */
package galnofen.android.core.ui;

import galnofen.android.core.plugin.Listeners.TakeoverListener;

public class GalnofenWebviewActivityHandler implements TakeoverListener, GalnofenActivityHandler {

    private ActivityMetadata activityMetadata;

    private GalnofenActivity galnofenActivity;

    private String requestId;

    /**
     * Set after the first load notification, so the wrapped listener hears
     * didFinishedLoadingTakeover at most once.
     */
    private boolean loaded = false;

    public GalnofenWebviewActivityHandler(ActivityMetadata activityMetadata, String requestId) {
        this.activityMetadata = activityMetadata;
        this.requestId = requestId;
    }

    @Override
    public ActivityMetadata getActivityMetadata() {
        return this.activityMetadata;
    }

    @Override
    public GalnofenActivity getGalnofenActivity() {
        return this.galnofenActivity;
    }

    @Override
    public void setGalnofenActivity(GalnofenActivity galnofenActivity) {
        this.galnofenActivity = galnofenActivity;
    }

    @Override
    public void setRequestId(String requestId) {
        // Only fills an empty id, so an id given to the constructor cannot be replaced.
        if (this.requestId == null) {
            this.requestId = requestId;
        }
    }

    @Override
    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public void onClose() {
        if (GalnofenActivity.isGalnofenActivityActive(this.requestId)) {
            this.galnofenActivity.finish();
            this.onDismiss();
        }
    }

    @Override
    public void onError() {
        this.onDismiss();
    }

    @Override
    public void onDismiss() {
        if (GalnofenActivity.isGalnofenActivityActive(this.requestId)) {
            GalnofenActivity.removeGalnofenActivity(this.requestId);
            // The wrapped listener's onDismissTakeover fires only if it still wants the takeover
            // shown; for a ProgressTakeoverListener whose dialog was cancelled, this answer is
            // false.
            if (this.activityMetadata.getListener().shouldShowTakeover()) {
                this.getActivityMetadata().getListener().onDismissTakeover();
            }

        }

    }

    @Override
    public void didFinishedLoadingTakeover() {
        if (!this.loaded) {
            this.getActivityMetadata().getListener().didFinishedLoadingTakeover();
            this.loaded = true;
        }

    }

    @Override
    public boolean shouldShowTakeover() {
        return this.getActivityMetadata().getListener().shouldShowTakeover();

    }

    @Override
    public void onDismissTakeover() {
        // If a listener calls back here, the re-entry stops at onClose's registry check, because
        // onDismiss already removed the entry.
        onClose();

    }

    @Override
    public void didFailedToLoadTakeover() {

        this.getActivityMetadata().getListener().didFailedToLoadTakeover();

    }

}
