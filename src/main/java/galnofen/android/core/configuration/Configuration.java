package galnofen.android.core.configuration;

public interface Configuration {
	
	/**
	 * Manifest metadata key holding the API key.
	 */
	public static final String API_KEY = "galnofen.android.apiKey";
		
	/**
	 * retrieve API key from this package
	 * @return
	 */
	public String getApiKey();
	
	/**
	 * retrieve bundle configuration from this package
	 * @return
	 */
	public String getBundleConfiguration();

}
