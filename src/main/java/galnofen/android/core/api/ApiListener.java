/*
 * Contract for receiving an Api's success, or its final failure with recent errors.
 */
package galnofen.android.core.api;

import java.util.List;

import galnofen.android.core.exception.GalnofenException;

public interface ApiListener {

	public void apiSuccess(Api api);
	public void apiFailed(Api api, List<GalnofenException> exceptions);
}
