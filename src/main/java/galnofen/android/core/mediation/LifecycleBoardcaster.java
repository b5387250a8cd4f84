/*
 * Delivers one activity lifecycle event to every active plugin, one after another. The selector
 * gives out each active plugin name once. execute takes the next name, and the base class resolves
 * it to an enabled plugin and calls callPlugin. That runs the matching plugin method and then
 * calls execute again, so the walk recurses once per plugin and ends when the selector returns
 * null. Unlike the base class, execute runs on the calling thread instead of posting to the
 * callback handler.
 */
package galnofen.android.core.mediation;

import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.mediation.lifecycle.ActivityResultLifecycleParams;
import galnofen.android.core.mediation.lifecycle.LifecycleParams;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

/**
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @see Plugin
 * @hide Galnofen Internal Use
 */
public class LifecycleBoardcaster extends Mediation<Plugin> {
	
	private static final Logger log = new Logger(LifecycleBoardcaster.class);
	protected final ThreadPoolExecutor executor;
	private final Lifecycle cycle;
	private final LifecycleParams params;
	/**
	 * When false, the default, each plugin call finishes on the calling thread before the next
	 * plugin is reached. When true, calls are queued on the executor and may overlap or finish out
	 * of order.
	 */
	private boolean threaded = false;

	
	/**
	 * Instantiates a new lifecycle boardcaster.
	 *
	 * @param pluginManager the plugin manager
	 * @param executor the executor
	 * @param cycle the life cycle
	 * @param params the params
	 */
	public LifecycleBoardcaster(PluginManager pluginManager,ThreadPoolExecutor executor, Lifecycle cycle, LifecycleParams params) {
		super(pluginManager, new BoardcastSelector<Plugin>(pluginManager,Plugin.class));
		this.executor = executor;
		this.cycle = cycle;
		this.params = params;
		
	}

	
	public void setThreaded(boolean threaded){
		this.threaded=threaded;
	}

	@Override
	public void execute(){
				
				String key = selector.next();
				
				log.v(cycle.toString()+" for:"+key);
				
				if(key == null){
					failedParentListener();
				}else{
					try {
						callPlugin(key);
					} catch (Throwable e) {
						// A plugin whose lifecycle call throws on this thread is skipped and the
						// walk goes on with the next name. Exceptions inside executor tasks never
						// reach this catch.
						retryNext();
					}
				}
				
	}
	
	
	/**
	 * Calls the plugin with particular life cycle.
	 *
	 * @param plugin the plugin
	 */
	@Override
	protected void callPlugin(final Plugin plugin,String feature) {
		
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				
				switch(cycle){
				case onStart:
					plugin.onStart(params.getActivity());
					break;
				case onRestart:
					plugin.onRestart(params.getActivity());
					break;
				case onStop:
					plugin.onStop(params.getActivity());
					break;
				case onCreate:
					plugin.onCreate(params.getActivity());
					break;
				case onPause:
					plugin.onPause(params.getActivity());
					break;
				case onResume:
					plugin.onResume(params.getActivity());
					break;
				case onDestroy:
					plugin.onDestroy(params.getActivity());
					break;
				case onActivityResult:
					// The cast needs params built as ActivityResultLifecycleParams for this event;
					// any other type throws ClassCastException.
					ActivityResultLifecycleParams param = (ActivityResultLifecycleParams)params;
				    plugin.onActivityResult(param.getActivity(), param.getRequestCode(), 
				    	param.getResultCode(), param.getData());
					break;
				}
			}
		};
		if(this.threaded){
			executor.execute(task);
		}else{
			task.run();
		}
		// Recursing here moves to the next plugin. The selector is drained as it goes, so a
		// finished broadcaster calls no plugin again.
		this.execute();
	}
	
	

	@Override
	protected void failedParentListener() {
		
	}


	

}
