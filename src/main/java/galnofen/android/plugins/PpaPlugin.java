/*
 * Records completed partner actions in the plugin's store and reports them to the server in
 * batches. actionComplete maps a key to a partner code through the envars "ppa.mappings" object,
 * saves the code under a freshly generated id and then tries a send; init also schedules
 * sendActionToServer on the shared task scheduler. sendActionToServer marks each id it puts in a
 * request in inProgress so that later passes skip it. The API callbacks then run removeActions,
 * which clears those marks and deletes records from the store once the server accepted them or
 * said not to retry. Both sending and removing synchronize on the plugin, so the scheduled pass
 * and direct calls never touch inProgress at the same time.
 */
package galnofen.android.plugins;

import java.util.HashMap;
import java.util.List;

import galnofen.android.core.Galnofen;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload=true, version = "1.0")
public class PpaPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.PpaPlugin, galnofen.android.core.plugin.interfaces.Plugin, ApiListener {
	
	private static Logger log = new Logger(PpaPlugin.class);
	private final String KEY_PPAACTIONS = "ppakeys";
	private final String KEY_API_PARAMS_ACTIONS = "actions";
	private final String KEY_API_PARAMS_ACTIONID = "actionId";
	private final String KEY_API_PARAMS_ID = "id";	
	
	private final String KEY_ENVARS_LOGSIZE = "logSize";
	private final int DEFAULTLOGSIZE = 20;
	/**
	 * Store id to partner code, for ids already sent in a request that has not yet been answered;
	 * read and written only inside synchronized(this).
	 */
	private HashMap<String, String> inProgress;
	private TaskScheduler scheduler;
	
	@Override
	public void init() {		
		inProgress = new HashMap<String,String>();
		scheduler = Galnofen.INSTANCE.getTaskScheduler();		
		// Exceptions are caught inside the task, so a failing send is only logged and does not
		// leave the scheduled runnable.
		scheduler.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				try {
					sendActionToServer();
				} catch (GalnofenException e) {
					log.e(e);
				}				
			}
		}, 15, true);
	}

	@Override
	public void actionComplete(String key) {
		
		String ppaCode = getPpaCodes(key);
		// Keys without a mapping store nothing, but a send is still attempted so older pending
		// records go out.
		if(ppaCode!=null){
			createActionComplete(ppaCode);
		}
		
		//Try Send Action to server
		try {
			sendActionToServer();
		} catch (GalnofenException e) {
			log.e(e);
		}
	}
	
	private String getPpaCodes(String key) {
		// Returns null when "ppa", its "mappings" object or the key is missing; e.g.
		// {"ppa":{"mappings":{"lvl":"A1"}}} with key "lvl" gives "A1".
		JSONObject ppa = this.getEnvars().optJSONObject("ppa");
		
		if(ppa!=null){
			JSONObject mappings = ppa.optJSONObject("mappings");
			if(mappings!=null ){
				return mappings.optString(key, null);
			}
		}
		return null;
	}	

	private List<String> getKeys(){
		List<String> keys = null;
		
		keys = allKeysFromStore();
		
		return keys;
	}
	
	private List<String> allKeysFromStore(){
		return Galnofen.INSTANCE.getStore().getKeys(this);
	}

	/**
	 * Stores the action key under a newly generated action id
	 * @param actionKey partner code of the action
	 * 
	 * @return String Record ID
	 */
	
	private String createActionComplete(String actionKey) {
		// Generate Unique Transaction Id
		String generatedActionId = UUIDGenerator.generateSecureUUID();
		String newId = null;
		// The generated id is the store key and the partner code is its value; sendActionToServer
		// reads them back as "id" and "actionId".
		save(generatedActionId, actionKey);
		newId = generatedActionId;
		
		return newId;
	}	
	
	private void sendActionToServer() throws GalnofenException {
		synchronized (this) {
			if (this.getKeys().size()>0){
				// Get :logSize envars length				
				int maxLength = getLogSize(); 				
				JSONArray actions = new JSONArray();
				
				List<String> allKeys = getKeys();
				for (String key: allKeys){
					// Ids already in an unanswered request are skipped so one record is never in
					// two requests at once.
					if (!inProgress.containsKey(key)||inProgress.get(key)==null){
						String actionId = getValue(key);
						
						inProgress.put(key, actionId);
						JSONObject json = new JSONObject();
						try {
							json.put(KEY_API_PARAMS_ID, key);
							json.put(KEY_API_PARAMS_ACTIONID, actionId);
							
							actions.put(json);
						} catch (JSONException e) {
							log.d(e);
						}
					}
					// Checked after each key, so with logSize 20 and 50 stored keys at most 20
					// actions go out and the rest wait for a later pass.
					if (actions.length()>=maxLength){
						break;
					}					
				}
				if (actions.length()>0){
					log.i("GalnofenPPA is trying to send actions to server %s\nall pending actions count: %d", actions, allKeys.size());
					// build the api and send.
					Api()
					.withMethod("reportActions")
					.withParams("actions", actions)
					.withRetryCount(0)
					.withListeners(this)
					.usingAsync(true).execute();					
				}
			}
		}
	}	
	private String getValue(String key) {
		String value = null;
		if (key!=null){
			try {
				Store store = Galnofen.INSTANCE.getStore();
				value = (String) store.get(key, this);
			} catch (GalnofenException e) {
				log.e(e);
			}
		}else{
			log.e(new GalnofenException("Value or key cannot be null"));
		}
		
		return value;
	}

	public boolean hasAction(String actionId){
		return getValue(actionId)!=null;
	}	
	
	/* (non-Javadoc)
	 * @see galnofen.android.core.api.ApiListener#apiSuccess(galnofen.android.core.api.Api)
	 */
	@Override
	public void apiSuccess(Api api) {
		// Uses the actions echoed in the response, so only ids the server returned are cleared and
		// deleted.
		JSONArray actions = api.getApiResponse().getParams().optJSONArray(KEY_API_PARAMS_ACTIONS);
		
		removeActions(actions, true);
	}

	/* (non-Javadoc)
	 * @see galnofen.android.core.api.ApiListener#apiFailed(galnofen.android.core.api.Api, java.util.List)
	 */
	@Override
	public void apiFailed(Api api, List<GalnofenException> e) {
		// Uses the actions from the request. Their in-progress marks are always cleared so the
		// next pass resends them; records are deleted only when a response exists and reports no
		// retry, and with no response at all they are kept.
		JSONArray actions = (JSONArray) api.getApiRequest().getParams().getParams().get(KEY_API_PARAMS_ACTIONS);
		
		boolean shouldRemove = false;
		if (api.getApiResponse()!=null){
			shouldRemove = !api.getApiResponse().shouldRetry();
		}
		removeActions(actions, shouldRemove);
		
	}

	private void removeActions(JSONArray actions, boolean shouldRemove){
		synchronized (this) {
			for (int i=0;i<actions.length();i++){
				// Falls back to an empty object when an element cannot be read.
				JSONObject action = new JSONObject();
				try {
					action = (JSONObject) actions.get(i);
				} catch (JSONException e) {
					log.d(e);					
				}
				
				String theId = action.optString(KEY_API_PARAMS_ID);
				if (theId!=null){
					//remove from inProgress
					if (inProgress.containsKey(theId)){
						inProgress.remove(theId);
					}
					//remove from local store
					if (shouldRemove){
						this.remove(theId);
					}
				}
			}
		}		
	}
	
	/**
	 * get log size from envars
	 * @return log size
	 */
	private int getLogSize(){
		// Absent key gives 20; a positive value is used as is; zero, negative or non-numeric
		// values (optInt returns 0) give a batch size of 1.
		if (!this.getEnvars().has(KEY_ENVARS_LOGSIZE)){
			return DEFAULTLOGSIZE;
		}
		int length = this.getEnvars().optInt(KEY_ENVARS_LOGSIZE);
		if (length>0){
			return length;
		}
		return 1;
	}
}
