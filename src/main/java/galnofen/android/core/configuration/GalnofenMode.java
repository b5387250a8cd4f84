package galnofen.android.core.configuration;

/**
 * app mode for the Galnofen, allow user to switch between the
 * three work modes when develop the app
 * 
 *
 */
public enum GalnofenMode {
	/**
	 * debug mode
	 */
	DEBUG,
	/**
	 * production mode
	 */
	PRODUCTION,
	/**
	 * test mode
	 */
	TEST
}
