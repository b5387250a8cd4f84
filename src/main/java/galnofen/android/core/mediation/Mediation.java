package galnofen.android.core.mediation;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

/**
 * <p>
 * <code>Mediation</code> class is not thread safe. Performing parent failover for feature
 * with plugin
 * 
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @param <T> the generic type
 * @hide
 */
abstract class Mediation<T extends Plugin> {
	
	
	protected Selector selector;
	protected PluginManager pluginManager;
	private static final Logger log = new Logger(Mediation.class);
	
	
	protected Mediation(PluginManager pluginManager,Selector selector) {
		this.selector =selector;
		this.pluginManager = pluginManager;
	}
	
	/**
	 * Parses the feature from the selection.
	 *
	 * @param pluginFeature the plugin feature
	 * @return the string[]
	 */
	protected String[] parseFeature(String pluginFeature){
		return pluginFeature.split(":");
	}
	
	/**
	 * Main function to call plugin
	 */
	public void execute(){
		
		
		
		// Each step runs on the callback handler. A null key means the selector is exhausted, and
		// the failure listener is called.
		this.pluginManager.getPluginContext().getCallbackHandler().post(new Runnable(){

			@Override
			public void run() {
				
				String key = selector.next();
				
				log.d("Mediating - "+key);
				if(key == null){
					failedParentListener();
				}else{
					try {
						callPlugin(key);
					} catch (ClassCastException e) {
						retryNext();
					}
				}
			}
			
			
			
		});
	}
	
	
	
	
	/**
	 * Calls the plugin selected by the key.
	 *
	 * @param pluginKey the plugin key
	 * @throws ClassCastException the class cast exception
	 */
	protected void callPlugin(String pluginKey)throws ClassCastException {
		
	
		try{
			
			// Keys take the form "name" or "name:feature", and without a feature the child
			// receives "".
			String[] keys = this.parseFeature(pluginKey);
			
			
			T plugin = this.pluginManager.getPlugin(keys[0]);
			if(plugin.isEnabled()){
				//call child implementation
				if(keys.length > 1){
					callPlugin(plugin,keys[1]);
				}else{
					callPlugin(plugin,"");
				}
			}else{
				throw new GalnofenException("Plugin is disabled");
			}
			
		}catch(GalnofenException  e1){
			// A GalnofenException from the lookup, or a disabled plugin, moves on to the next
			// selection.
			retryNext();
		}
	}
	
	
	
	
	
	/**
	 * Trigger next plug in
	 */
	protected void retryNext(){
		// Retrying relies on the selector not returning the same key again.
		this.execute();
	}
	
	
	
	/**
	 * Calls the plugin with particular mediation feature.
	 *
	 * @param plugin the plugin
	 * @param feature the feature
	 */
	
	protected abstract void callPlugin(T plugin,String feature) ;
	
	/**
	 * Failed parent listener
	 */
	
	protected abstract void failedParentListener();
	
	
	
	/**
	 * Run on handler.
	 *
	 * @param run the runnable
	 */
	protected void runOnHandler(Runnable run){
		try{
			this.pluginManager.getPluginContext().getCallbackHandler().post(run);
		}catch(Exception e){
			log.w(e);
		}
	}

}
