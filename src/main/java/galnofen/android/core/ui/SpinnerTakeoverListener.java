/*
 * Supplies ProgressTakeoverListener with a default indeterminate, cancelable ProgressDialog titled
 * "Connecting...". The protected constructor lets a subclass pass any dialog instead.
 */
package galnofen.android.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.TakeoverListener;

public class SpinnerTakeoverListener extends ProgressTakeoverListener {

    public SpinnerTakeoverListener(final TakeoverListener takeoverListener, final Activity activity)
            throws GalnofenException {

        this(new ProgressDialog(activity) {
            {
                this.setIndeterminate(true);
                this.setCancelable(true);
                this.setTitle("Connecting...");
                this.setMessage("Please wait.");
                // This no-op listener is overwritten. The base constructor runs after this
                // initializer and sets its own cancel listener on the same dialog.
                this.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });
            }
        }, takeoverListener, activity);
    }

    protected SpinnerTakeoverListener(final Dialog dialog, final TakeoverListener takeoverListener, final Activity activity)
            throws GalnofenException {
        super(dialog, takeoverListener, activity);
    }

}
