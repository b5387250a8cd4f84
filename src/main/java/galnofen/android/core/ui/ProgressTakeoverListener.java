/*
 * Wraps another TakeoverListener and shows a cancelable progress dialog while the takeover loads.
 * The constructor schedules the dialog to appear 200 ms later on a Timer thread. Every callback
 * hides the dialog and then forwards to the wrapped listener. The shouldShowdailog flag is shared
 * between the caller's thread and the UI thread, so a hide that comes before the delayed show
 * suppresses it.
 */
package galnofen.android.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.TakeoverListener;

public class ProgressTakeoverListener implements TakeoverListener {

    TakeoverListener takeoverListener;

    private Dialog pDialog;

    /**
     * Becomes true when the user cancels the dialog. From then on, shouldShowTakeover answers
     * false whatever the wrapped listener says.
     */
    private Boolean forceFailShouldShow = false;

    private Activity activity;

    private Timer timer;

    private AtomicBoolean shouldShowdailog = new AtomicBoolean(true);

    public ProgressTakeoverListener(final Dialog pDialog, final TakeoverListener takeoverListener,
            final Activity activity) throws GalnofenException {
        if (takeoverListener == null || pDialog == null || activity == null) {
            throw new GalnofenException("illegal argument");
        } else {
            this.takeoverListener = takeoverListener;
            this.activity = activity;
            this.pDialog = pDialog;
            // Replaces any cancel listener the dialog already had. Cancelling notifies the wrapped
            // listener's onDismissTakeover directly, without passing through this class's own
            // onDismissTakeover.
            this.pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    forceFailShouldShow = true;
                    ProgressTakeoverListener.this.takeoverListener.onDismissTakeover();

                }
            });
            this.pDialog.setCancelable(true);
            this.timer = new Timer();
            this.delayDialog();
        }
    }

    @Override
    public void didFinishedLoadingTakeover() {
        this.hideDialog();
        this.takeoverListener.didFinishedLoadingTakeover();

    }

    @Override
    public boolean shouldShowTakeover() {
        if (this.pDialog.isShowing()) {
            this.hideDialog();
        }
        return this.takeoverListener.shouldShowTakeover() && !this.forceFailShouldShow;
    }

    @Override
    public void onDismissTakeover() {
        this.hideDialog();
        this.takeoverListener.onDismissTakeover();
    }

    @Override
    public void didFailedToLoadTakeover() {
        this.hideDialog();
        this.takeoverListener.didFailedToLoadTakeover();

    }

    private void hideDialog() {
        // Cleared on the calling thread before posting, so a showDialog that runs later sees
        // false. Example: loading finishes at 150 ms, the flag becomes false, and the timer's show
        // at 200 ms is skipped.
        this.shouldShowdailog.set(false);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ProgressTakeoverListener.this.pDialog != null && ProgressTakeoverListener.this.pDialog.isShowing()) {
                    ProgressTakeoverListener.this.pDialog.dismiss();
                }
            }
        });
    }

    private void showDialog() {
        ProgressTakeoverListener.this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Also skipped once hideDialog has run, because nothing sets the flag back to
                // true, so no callback can be followed by the dialog reopening.
                if (ProgressTakeoverListener.this.pDialog != null && !ProgressTakeoverListener.this.pDialog.isShowing()
                        && ProgressTakeoverListener.this.shouldShowdailog.get()) {
                    ProgressTakeoverListener.this.pDialog.show();
                }
            }
        });
    }

    private void delayDialog() {
        // The TimerTask runs on the Timer's own thread, which is why showDialog posts its work to
        // the UI thread.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ProgressTakeoverListener.this.showDialog();

            }
        }, 200);

    }

}
