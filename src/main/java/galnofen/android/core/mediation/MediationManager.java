package galnofen.android.core.mediation;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.mediation.lifecycle.LifecycleParams;
import galnofen.android.core.messages.MessageRequest;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * <p>
 * <code>MediationManager</code> is to manage plugins calling from mediation.configuration
 * Call the most functions related to plugin calling
 * Those function will handle exception internally.
 * 
 * 
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @hide
 */
public class MediationManager implements
		EnvarsListener {

	private Envars envars;
	/**
	 * Replaced as a whole on each envars change, so readers always see one complete configuration.
	 */
	private AtomicReference<JSONObject> conf = new AtomicReference<JSONObject>(
			new JSONObject());

	private static final Logger log = new Logger(MediationManager.class);
	private PluginManager pluginManager;
	

	/**
	 * Instantiates a new mediation manager.
	 *
	 * @param pluginManager the plugin manager
	 * @param envars the envars
	 */
	public MediationManager(PluginManager pluginManager, Envars envars) {

		this.envars = envars;
		this.pluginManager = pluginManager;
		// Registered before the first load, then the current values are read once so the manager
		// has a configuration immediately.
		this.envars.addListeners(this);

		this.onEnvarsChange();

	}

	/**
	 * Gets the mediation configuration.
	 * 
	 * mediation is defined as { "type": { "zone": { ... } } }
	 * 
	 * @param type
	 *            the type
	 * @param zone
	 *            the zone
	 * @return the mediation configuration
	 */
	public JSONObject getMediationConfig(String type, String zone) {

		JSONObject zones = this.conf.get().optJSONObject(type);
		JSONObject med = null;
		if (zones != null) {
			med = zones.optJSONObject(zone);
		}

		// A missing type or zone yields an empty object, which LegacySelector rejects, so the
		// request fails through the caller's failure path.
		return med == null ? new JSONObject() : med;
	}

	@Override
	public void onEnvarsChange() {

		JSONObject json = this.envars.getJson("mediation");
		// With no "mediation" entry the configuration is empty, and every zone then fails to
		// mediate.
		this.conf.set(json == null ? new JSONObject() : json);
	}

	
	
	/**
	 * Load takeover
	 * 
	 * @param zone
	 *            the zone
	 * @param listener
	 *            the listener
	 * @param activity
	 *            the activity
	 */
	public void loadTakeover(String zone, TakeoverListener listener,Activity activity) {
		
		// Validation and selector errors are reported synchronously on the caller's thread through
		// didFailedToLoadTakeover. Later failures come from the mediation itself.
		try {

			if (activity == null) {
				throw new GalnofenException("activity null");
			}

			if (listener == null) {
				throw new GalnofenException("adlistener null");
			}
			
			if(zone == null){
				throw new GalnofenException("zone null");
			}

			TakeoverMediation mediation = new TakeoverMediation(
					this.pluginManager, getSelector("takeovers", zone), zone,
					listener, activity);
			mediation.execute();

		} catch (Exception e) {

			log.d(e);

			if (listener != null) {
				listener.didFailedToLoadTakeover();
			}
		}
	
	}
	
	
	/**
	 * Checks whether a takeover can be mediated for the zone
	 * 
	 * @param zone
	 *            the zone
	 * @return true, if a takeover can be mediated
	 */
	public boolean canMediateTakeover(String zone) {
		
		try {

			if(zone == null){
				throw new GalnofenException("zone null");
			}

			ZoneCheck mediation = new ZoneCheck(
					this.pluginManager, zone, getSelector("takeovers", zone)
					);
		
			return mediation.canMediate();
			

		} catch (Exception e) {

			log.d(e);


		}
	
		
		// Any error, including an unconfigured zone, answers false.
		return false;
	}
	

	/**
	 * Load ad.
	 * 
	 * @param size
	 *            the size
	 * @param zone
	 *            the zone
	 * @param listener
	 *            the listener
	 * @param activity
	 *            the activity
	 */
	public void loadAd(final BannerSize size,final String zone, final AdListener listener,
			Activity activity) {
		try {

			
			if (activity == null) {
				throw new GalnofenException("activity null");
			}

			if (listener == null) {
				throw new GalnofenException("adlistener null");
			}
			
			if(zone == null){
				throw new GalnofenException("zone null");
			}

			AdMediation mediation = new AdMediation(this.pluginManager,
					this.getSelector("ads", zone), size,zone, listener,
					activity);
			mediation.execute();

		} catch (Exception e) {

			log.d(e);

			if (listener != null) {
				// Here the failure callback runs on the caller's thread with the exception
				// message. Failures during mediation arrive via the callback handler with a fixed
				// message.
				listener.onBannerFailed(e.getMessage());
			}
		}

	}

	
	/**
	 * Check messages.
	 *
	 * @param listener the listener
	 * @param type the type
	 */
	public void checkMessages(MessagesListener listener,MessageType... type){

		try{
			if(listener == null){
				throw new GalnofenException("Messagelistener null");
			}
			// Empty varargs are rejected.
			if(type == null || type.length < 1){
				throw new GalnofenException("message types not specify");
			}
			
			
			MessageRequest request = new MessageRequest(pluginManager.getPluginContext().getGalnofenServices(),
					pluginManager.getPluginContext().getGalnofenContext(),listener, type);
			
			request.start();
			
		
		}catch(Exception e){
			log.d(e);
			if(listener != null){
				listener.onMessagesFailed(new GalnofenException(e));
			}
		}
	}
	
	 

    /**
     * Log event.
     * @param eventName the event name
     * @param parameter the parameter
     */
    public void logEvent(final String eventName , final Map<String, String> parameter){
		try{
		
			AnalyticsBoardcaster ana = new AnalyticsBoardcaster(pluginManager,pluginManager.getPluginContext().getThreadPoolExecutor());
			ana.setEventName(eventName);
			ana.setParam(parameter);
			ana.execute();
				
		}catch(Exception e){
			// Errors such as an empty event name are only logged at debug level, and the caller
			// gets no failure signal.
			log.d(e);
		}
		
	}
	
    /**
     * Log event without any parameter
     * @param eventName name of the event
     */
    public void logEvent(final String eventName ){
    	
    	// Passes an empty map rather than null.
    	logEvent(eventName, new HashMap<String,String>());
    	
    }
    
    
    /**
     * log the session
     * @param ctx
     * @param isStart
     */
    
    public void  logSession(final Context ctx,final boolean isStart){
		try{
		
			AnalyticsBoardcaster ana = new AnalyticsBoardcaster(pluginManager,pluginManager.getPluginContext().getThreadPoolExecutor());
			ana.setContext(ctx);
			// Exactly one of the two flags is set.
			if(isStart){
				ana.setStartEvent(true);
			}else{
				ana.setEndEvent(true);
			}
		
			ana.execute();
				
		}catch(Exception e){
			log.d(e);
		}
    	
    }
    
	/**
	 * Action complete.
	 *
	 * @param key the ppa key
	 */
	public void actionComplete(final String key){
		try{
		
			PpaBoardcaster ppa = new PpaBoardcaster(pluginManager,pluginManager.getPluginContext().getThreadPoolExecutor());
			ppa.setPpaKey(key);
			ppa.execute();
				
		}catch(Exception e){
			log.d(e);
		}
		
	}
	
	
	
	/**
	 * boardcast life cycle method called from activity
	 * @param cycle the cycle
	 * @param params the params
	 */
	public void boardcastActivityLifecycle(final Lifecycle cycle, LifecycleParams params){
		
		try{
		
			// threaded is left false, so every plugin's lifecycle method runs on this thread
			// before this call returns.
			LifecycleBoardcaster lifecycle = new LifecycleBoardcaster(pluginManager,pluginManager.getPluginContext().getThreadPoolExecutor(),cycle,params);
			
			lifecycle.execute();
				
		}catch(Exception e){
			log.d(e);
		}
	}
	
	
	/**
	 * Gets the selector.
	 *
	 * @param type the type
	 * @param name the name
	 * @return the selector
	 * @throws GalnofenException the galnofen exception
	 */
	private LegacySelector getSelector(String type, String name)
			throws GalnofenException {

		// A new selector is built per request, since next() consumes the pool.
		LegacySelector selecor = new LegacySelector(getMediationConfig(type,
				name));
		return selecor;
	}
}
