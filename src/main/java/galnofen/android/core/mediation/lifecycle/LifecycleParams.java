/*
 * Contract for lifecycle parameters that expose the Activity involved.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;

public interface LifecycleParams {
	Activity getActivity();
}
