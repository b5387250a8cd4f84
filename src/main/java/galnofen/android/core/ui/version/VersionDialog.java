/*
 * Shows an update prompt for an app version described by a JSON params object, with texts taken
 * from an envars object or from built-in defaults. showDialog gets or rebuilds the AlertDialog for
 * the given activity, picks the critical or normal layout from params, tells the listener what
 * kind of update was found, then shows the dialog on the UI thread and locks the screen
 * orientation. Button clicks come back to onClick, which forwards them to the listener, and
 * dismissDialog unlocks the orientation again. The flow relies on setParams being called with an
 * appStoreUrl before showDialog does anything.
 */
package galnofen.android.core.ui.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;

import galnofen.android.util.Logger;
import galnofen.android.util.OrientationLocker;

import org.json.JSONObject;

/**
 * Dialog for handling version updates
 *
 */
public class VersionDialog implements android.content.DialogInterface.OnClickListener {

	private static final String NEW_UPDATE_TITLE_TXT = "Update Available";
	private static final String NEW_UPDATE_MESSAGE_TXT = "A new version is available.";
	private static final String NEW_UPDATE_BUTTON_TXT = "Update";
	private static final String NEW_UPDATE_CANCEL_BUTTON_TXT = "Cancel";
	
	private static final String NEW_UPDATE_NOREMINDER_BUTTON_TXT = "Never Remind Again";

	private static final String CRITICAL_TITLE = "Critical Update";
	private static final String CRITICAL_MESSAGE = "A new version with critical updates is available.";
	private static final String CRITICAL_UPDATE_BUTTON_TXT = "Update";
	private static final String CRITICAL_CANCEL_BUTTON_TXT = "Quit";

	private static final String KEY_VERSION = "ver";
	private static final String KEY_CRITICAL = "critical";
	private static final String KEY_CRITICAL_CHECKONLY = "criticalCheckOnly";
	private static final String KEY_APPSTOREURL = "appStoreUrl";

	/**
	 * Set once the user cancels a normal update; from then on this instance no longer shows normal
	 * prompts, though critical ones still appear.
	 */
	private boolean userCancel = false;

	private static final Logger log = new Logger(VersionDialog.class);

	private AlertDialog dialog;
	private JSONObject params = new JSONObject();
	private JSONObject envars = new JSONObject();
	private VersionDialogClickListener listener;
	/**
	 * Created on each show and used again by dismissDialog to undo the orientation lock.
	 */
	private OrientationLocker locker;

	public VersionDialog(JSONObject envars, VersionDialogClickListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("VersionDialogClickListener null");
		}
		this.listener = listener;
		this.envars = envars;
	}

	/**
	 * Show the {@link AlertDialog} alert dialog.
	 *
	 * @param activity
	 */
	public void showDialog(Activity activity) {
		final AlertDialog dialog = getDialog(activity);
		// Without an appStoreUrl in params nothing is set up, shown or reported to the listener.
		if (params != null && listener != null && params.has(KEY_APPSTOREURL)) {
			final Boolean critical = isCritical();
			if (critical) {
				dialog.setTitle(envars.optString("criticalTitle", CRITICAL_TITLE));
				dialog.setMessage(envars.optString("criticalMessage", CRITICAL_MESSAGE));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, CRITICAL_UPDATE_BUTTON_TXT, this);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, CRITICAL_CANCEL_BUTTON_TXT, this);
				// A critical prompt cannot be closed with the back key or an outside touch, so
				// only Update or Quit leave it.
				dialog.setCancelable(false);

				// The listener is told about the update even when the dialog itself is not shown
				// below.
				listener.onCriticalUpdateDetected(params);

			} else {
				dialog.setTitle(envars.optString("title", NEW_UPDATE_TITLE_TXT));
				dialog.setMessage(envars.optString("message", NEW_UPDATE_MESSAGE_TXT));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, NEW_UPDATE_BUTTON_TXT, this);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, NEW_UPDATE_CANCEL_BUTTON_TXT, this);

				dialog.setCancelable(true);

				listener.onNewUpdateDetected(params);
			}

			// Shown only if not already visible and either critical, or neither criticalCheckOnly
			// nor a prior cancel applies; e.g. with criticalCheckOnly true a normal update is
			// reported but never displayed.
			if (dialog != null && !dialog.isShowing() && (!isCheckCriticalOnly() && !userCancel || critical)) {
				locker = new OrientationLocker(activity);
				// The owner activity was set in getDialog, so show and the orientation lock run on
				// that activity's UI thread.
				dialog.getOwnerActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.show();
						if (locker != null) {
							locker.lockOrientation();
						}
					}
				});
			}

		}
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			// Unlocks the orientation before dismissing, on the owner activity's UI thread.
			dialog.getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (locker != null) {
						locker.unlockOrientation();
					}
					dialog.dismiss();
				}
			});
		}
	}

	public AlertDialog getDialog(Activity activity) {
		// A dialog bound to another activity is dismissed and dropped, so a new one is built for
		// the current activity.
		if (dialog != null && dialog.getOwnerActivity() != activity) {
			dismissDialog();
			dialog = null;
		}

		if (dialog == null) {
			dialog = new AlertDialog.Builder(activity).create();
			dialog.setOwnerActivity(activity);
		}

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// The search key is consumed; returning false for every other key leaves its
				// normal handling in place, such as back.
				switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
					return true;
				}
				return false;
			}
		});
		return dialog;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	public void setEnvars(JSONObject envars) {
		this.envars = envars;
	}

	public boolean isCheckCriticalOnly() {
		return this.envars.optBoolean(KEY_CRITICAL_CHECKONLY, false);
	}

	public boolean isCritical() {
		return this.params.optBoolean(KEY_CRITICAL, false);
	}

	// User click on one of the dialog options, callback to parent listener
	public void onClick(DialogInterface dialogInterface, int which) {
		// The raw click is forwarded to the listener first, then handled by button.
		if (listener != null && params != null && dialog != null) {
			listener.onClick(dialogInterface, which);

			switch (which) {
			// user click on the update button
				case DialogInterface.BUTTON_POSITIVE:
					 {
					try {
						// A missing appStoreUrl falls back to a default before parsing; any
						// exception from parsing or from the listener is only logged.
						Uri marketUri = Uri.parse(params.optString(KEY_APPSTOREURL, ""));
						listener.onUpdateClick(marketUri, params, dialog.getOwnerActivity());
					} catch (Exception e) {
						log.w("VersionDialog Callback error - %s", e.toString());
					}
				}
				break;
			// user click on cancel button
				case DialogInterface.BUTTON_NEGATIVE:
					// Quit on a critical prompt only calls onClose; the dialog is not dismissed
					// here and userCancel stays unset.
					if (isCritical()) {
					listener.onClose(params, dialog.getOwnerActivity());
				} else {
					listener.onCancel(params, dialog.getOwnerActivity());
					userCancel = true;
					dismissDialog();
				}
				break;
			}
		}
	}
}
