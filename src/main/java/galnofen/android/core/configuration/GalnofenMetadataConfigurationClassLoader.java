/*
 * Creates a Configuration from a class name through reflection, using its public no-argument
 * constructor, and caches the instance for later calls.
 */
package galnofen.android.core.configuration;

import java.lang.reflect.Constructor;

import galnofen.android.core.exception.GalnofenException;

/**
 * A class loader that loads the configuration interface from the manifest file
 */
public class GalnofenMetadataConfigurationClassLoader {
	
	/**
	 * Stays null after a failed load, so each later call tries loading again.
	 */
	Configuration configuration;
	String className;
	
	public GalnofenMetadataConfigurationClassLoader(String className) {
		this.className = className;
	}
	
	public Configuration getConfiguration() throws GalnofenException {
		if(this.configuration == null){
			try {
				@SuppressWarnings("rawtypes")
				Class clz = Class.forName(className);
				@SuppressWarnings("unchecked")
				Constructor cons = clz.getConstructor();
				Object obj = cons.newInstance();
				if(Configuration.class.isInstance(obj)){
					configuration = (Configuration) obj;
				}else{
					// This exception is itself caught by the Throwable handler below and rewrapped
					// as a cannot-load error, with this one as the cause.
					throw new GalnofenException("Configuration class "+className+" not an instance of interface : "+Configuration.class.getName());
				}
			} catch (Throwable e) {
				throw new GalnofenException("Cannot load configuration class with name : "+className, e);
			}
		}
		return configuration;
	}
}
