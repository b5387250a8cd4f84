/*
 * Chooses a Configuration from the application metadata Bundle read at construction. A class named
 * under galnofen.android.config.class takes precedence. If loading it fails, the error is logged
 * and the plain-text configuration is tried, which needs both the API key and the config entries;
 * otherwise the result is null.
 */
package galnofen.android.core.configuration;

import android.content.Context;
import android.os.Bundle;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.Logger;

public class GalnofenConfiguration {
	
	private Bundle bundle;
	private Context context;

	private static Logger log = new Logger(GalnofenConfiguration.class);

	public GalnofenConfiguration(Context ctx) {
		this.bundle = ApplicationMetadataHelper.getMetadata(ctx);
		this.context = ctx;
	}

	/**
	 * get configuration
	 * @return return null in case configuration is invalid or cannot be load
	 */
	public Configuration getConfiguration(){
		if(bundle.containsKey("galnofen.android.config.class")){
			try {
				// A new loader is made on each call, so the named class is instantiated again each
				// time.
				GalnofenMetadataConfigurationClassLoader configurationLoader = 
						new GalnofenMetadataConfigurationClassLoader(bundle.getString("galnofen.android.config.class"));
				return configurationLoader.getConfiguration();
			} catch (GalnofenException e) {
				log.e("Cannot load configuration", e);
			}
		}
		//fall back to load other configuration
		if(bundle.containsKey("galnofen.android.apiKey")&&bundle.containsKey("galnofen.android.config")){
			return new GalnofenMetadataPlainTextConfigurationImpl(context);
		}
		return null;
	}

}
