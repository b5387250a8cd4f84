package galnofen.android.core.mediation;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.AnalyticsPlugin;
import galnofen.android.util.Logger;

/**
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @see AnalyticsPlugin
 * @hide Galnofen Internal Use
 */

public class AnalyticsBoardcaster extends Mediation<AnalyticsPlugin> {

	private Map<String,String> param;
	private String eventName;
	private boolean startEvent = false;
	private boolean endEvent = false;
	private Context context;

	
	private ThreadPoolExecutor executor;
	
	private static final Logger log = new Logger(AnalyticsBoardcaster.class);
	
	/**
	 * Instantiates a new analytics boardcaster.
	 *
	 * @param pluginManager the plugin manager
	 * @param executor the executor
	 */
	public AnalyticsBoardcaster(PluginManager pluginManager,ThreadPoolExecutor executor) {
		this(pluginManager,new BoardcastSelector<AnalyticsPlugin>(pluginManager, AnalyticsPlugin.class));
		this.executor = executor;
	}
	

	protected AnalyticsBoardcaster(PluginManager pluginManager, Selector selector) {
		super(pluginManager, selector);
		
	}	

    /**
     * Sets the event name.
     *
     * @param eventName the new event name
     * @throws GalnofenException the galnofen exception
     */
    public void setEventName(String eventName) throws GalnofenException{
    	// Rejects null and "" before any plugin is called.
    	if(eventName == null || eventName.length() == 0){
    		throw new GalnofenException("Event name cannot be empty") ;
    	}
    
    	this.eventName = eventName;
    	
    }
   
    /**
     * set the param of the event.
     *
     * @param param the new param
     */
    public void setParam(Map<String, String> param){
    	
    	this.param = param;
    	
    }
    
    /**
     * set the event as session start event
     * @param startEvent
     */
    public void setStartEvent(boolean startEvent){
    	
    	this.startEvent = startEvent;
    	
    }
    
    /**
     * set the event as session end event 
     * @param endEvent
     */
    public void setEndEvent(boolean endEvent){
    	
    	this.endEvent = endEvent;
    	
    }


	/**
	 * set the Context
	 * @param context the Context
	 */
	public void setContext(Context context) {	
    	this.context = context;
	}
	
	

	@Override
	protected void callPlugin(final AnalyticsPlugin plugin,String feature) {
		
	
		
		// Logging runs on the executor and the next plugin is selected at once without waiting, so
		// every active plugin gets the event. The fields are read when the task runs, so set them
		// before execute.
		executor.execute(new Runnable(){
			@Override
			public void run() {
				try{

					// Session start takes precedence over session end, and with neither flag set a
					// plain event is logged.
					if(startEvent){

						plugin.logStartSession(context);

					}else if(endEvent){
						plugin.logEndSession(context);

					}else{

						plugin.logEvent(eventName, param);
					}


				}catch(Throwable t){
					// Plugin errors are only logged, so the other plugins still receive the event.
					log.e(new GalnofenException(t));
				}


			}
		});	
		
		
		this.execute();
	}




	/**
	 * Nothing to report once every plugin has been given the event.
	 */
	@Override
	protected void failedParentListener() {
		
	}



}
