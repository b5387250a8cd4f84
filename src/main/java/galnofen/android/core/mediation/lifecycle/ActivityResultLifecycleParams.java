/*
 * Carries the three onActivityResult arguments next to the activity that ActivityLifecycleParams
 * holds, so that an activity-result step can pass them as one value. Every field is set once in
 * the constructor and read through a getter.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;
import android.content.Intent;

/**
 * The activity's result, as passed to onActivityResult.
 */
public class ActivityResultLifecycleParams extends ActivityLifecycleParams {

	private final int requestCode;
	private final int resultCode;
	private final Intent data;

	public ActivityResultLifecycleParams(Activity activity, int requestCode, int resultCode, Intent data) {
		super(activity);
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Intent getData() {
		return data;
	}

}
