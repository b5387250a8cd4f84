package galnofen.android.core.mediation;

import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.PpaPlugin;

public class PpaBoardcaster extends Mediation<PpaPlugin> {

	private ThreadPoolExecutor executor;
	private String ppaKey;
	
	/**
	 * Instantiates a new ppa mediation.
	 *
	 * @param pluginManager the plugin manager
	 * @param executor the executor
	 */
	public PpaBoardcaster(PluginManager pluginManager,ThreadPoolExecutor executor) {
		
		this(pluginManager,new BoardcastSelector<PpaPlugin>(pluginManager,PpaPlugin.class));
		this.executor = executor;
	}

	/**
	 * Instantiates a new super ppa mediation.
	 *
	 * @param pluginManager the plugin manager
	 * @param selector the selector
	 */
	protected PpaBoardcaster(PluginManager pluginManager, Selector selector) {
		super(pluginManager, selector);
	}
	
	/**
	 * Sets the ppa key.
	 *
	 * @param ppaKey the new ppa key
	 */
	public void setPpaKey(String ppaKey){
		this.ppaKey = ppaKey;
	}
	
	

	@Override
	protected void callPlugin(final PpaPlugin plugin, String feature) {
		// Queues the call on the executor and moves straight to the next plugin, so every active
		// plugin is notified once without waiting.
		executor.execute(new Runnable(){

			@Override
			public void run() {

				plugin.actionComplete(ppaKey);
				
			}
			
		});
		
		this.execute();
	}
	
	

	/**
	 * Nothing to report once all plugins have been notified.
	 */
	@Override
	protected void failedParentListener() {

	}

}
