/*
 * Holds the two Configuration values in settable fields for subclasses to fill. The bundle
 * configuration string sits in an AtomicReference and the API key in a plain field; both stay null
 * until set.
 */
package galnofen.android.core.configuration;

import java.util.concurrent.atomic.AtomicReference;

public abstract class GalnofenBaseConfiguration implements Configuration {
	
	private AtomicReference<String> bundleConfiguration = new AtomicReference<String>(null);
	private String apiKey;
	
	public void setBundleConfiguration(String bundleConfiguration){
		this.bundleConfiguration.set(bundleConfiguration);
	}
	
	@Override
	public String getBundleConfiguration() {
		return this.bundleConfiguration.get();
	}
	
	public void setApiKey(String apiKey){
		this.apiKey = apiKey;
	}
	
	@Override
	public String getApiKey() {
		return this.apiKey;
	}
}
