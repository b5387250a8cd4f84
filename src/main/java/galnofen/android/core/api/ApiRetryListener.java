package galnofen.android.core.api;

/**
 * listener of retry mechanism within a thread pool.
 * 
 *
 */
public interface ApiRetryListener {

	/**
	 * called when retry operation need to be execute
	 * @param api 
	 */
	public void doRetry(Api api);
}
