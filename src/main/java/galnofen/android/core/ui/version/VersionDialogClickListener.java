package galnofen.android.core.ui.version;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Listener for {@link VersionDialog} callback
 *
 */
public interface VersionDialogClickListener extends android.content.DialogInterface.OnClickListener {

	/**
	 * Called when new update is detected
	 * 
	 * @param params
	 */
	public void onNewUpdateDetected(JSONObject params);

	/**
	 * Called when critical update is detected
	 * 
	 * @param params
	 */
	public void onCriticalUpdateDetected(JSONObject params);

	/**
	 * Called when update button is clicked
	 * 
	 * @param target
	 * @param params
	 * @param activity
	 */
	public void onUpdateClick(Uri target, JSONObject params, Activity activity);

	/**
	 * Called when cancel button clicked on new update
	 * 
	 * @param params
	 * @param activity
	 */
	public void onCancel(JSONObject params, Activity activity);

	/**
	 * Called when close button clicked on critical update
	 * 
	 * @param params
	 * @param activity
	 */
	public void onClose(JSONObject params, Activity activity);

}
