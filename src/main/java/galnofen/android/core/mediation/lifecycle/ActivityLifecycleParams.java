/*
 * Holds the Activity given at construction and returns it as the LifecycleParams activity.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;

public class ActivityLifecycleParams implements LifecycleParams {

	private final Activity activity;

	public ActivityLifecycleParams(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Activity getActivity() {
		return this.activity;
	}

}
