/*
 * Base class for plugins. setPluginContext must run before anything that uses the store, envars,
 * scheduler or API, because it copies those references from the context. setMetadata must run
 * before getName, getVersion or getEnvars, which read the metadata. The class gives subclasses
 * per-plugin storage, a namespaced view of envars, and "{key}" placeholder filling from JSON. It
 * also holds takeover listeners that are told of dismissal on the next onResume; the other
 * lifecycle hooks do nothing by default.
 */
package galnofen.android.core.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHeader;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.Store;
import galnofen.android.util.GalnofenStringInterpolation;

import org.json.JSONObject;

public abstract class BasePlugin implements Plugin{

	private PluginContext pluginContext;
	private Store store;
	private Envars envars;
	private ApiManager apiManager;
	private TaskScheduler taskScheduler;
	private PluginMetadata metadata;
	/**
	 * Matches a braced token such as "{name}", braces included; because the class stops at the
	 * first closing brace, tokens cannot nest.
	 */
	private static final Pattern formatPattern =  Pattern.compile("(\\{[^}]*\\})");
	private AtomicReference<ArrayList<TakeoverListener>> takeoverListeners  = new AtomicReference<ArrayList<TakeoverListener>> (new ArrayList<TakeoverListener>());
	private static final String KEY_PLUGIN_ENABLED = "enabled";
	public void setPluginContext(PluginContext pluginContext)
	{
		this.pluginContext = pluginContext;
		this.store = pluginContext.getStore();
		this.envars = pluginContext.getEnvars();
		this.taskScheduler = pluginContext.getTaskScheduler();
		this.apiManager = pluginContext.getApiManager();
	}
	
	public abstract void init();
	
	public PluginMetadata getMetadata()
	{
		return metadata;
	}
	
	public boolean isEnabled() {
		// A plugin counts as enabled unless its namespace sets "enabled" to false, and a missing
		// namespace also means enabled.
		return getEnvars().optBoolean(KEY_PLUGIN_ENABLED, true);
	}
	
	public void setMetadata(PluginMetadata metadata)
	{
		this.metadata  = metadata;
	}
	
	public String getVersion()
	{
		return getMetadata().getPluginVersion();
	}
	
	public String getEnvarsNamespace()
	{
		return getMetadata().getEnvarsNamespace();
	}
	
	public String getName()
	{
		return getMetadata().getPluginName();
	}
	
	protected GalnofenContext getGalnofenContext() {
		return pluginContext.getGalnofenContext();
	}

	protected GalnofenServices getGalnofenServices() {
		return pluginContext.getGalnofenServices();
	}
	
	protected JSONObject getEnvars() {
		JSONObject obj = envars.getJson(getEnvarsNamespace());
		// A missing namespace yields a fresh empty object instead of null.
		return obj==null?new JSONObject():obj;
	}
	
	/**
	 * Reads the value under key and replaces each "{other}" token with json's value for other;
	 * tokens naming key itself or an absent key are removed. Example: with json {"msg":"Hi
	 * {n}{x}!","n":"Ann"}, formatting "msg" gives "Hi Ann!".
	 */
	protected String formatString(String key,JSONObject json) {
		String val = json.optString(key,"");
		if (!val.equals("")) {
			Matcher matcher = formatPattern.matcher(val);
			StringBuffer result = new StringBuffer();
			int continueFrom = 0; //Track in-between unmatched groups
			
			while (matcher.find()) {
				String token = matcher.group(1);
				String strippedToken = token.substring(1, token.length() - 1);
				
				// Skipping the key's own token keeps a value from being spliced into itself.
				if (strippedToken.equals(key) || !json.has(strippedToken)) {
					matcher.appendReplacement(result, "");
				} else {
					// quoteReplacement keeps any $ and backslashes in the substituted value
					// literal, so they are not read as group references.
					matcher.appendReplacement(result, Matcher.quoteReplacement(json.optString(strippedToken, "")));
				}
				continueFrom = matcher.end();
			}
			
			// Appends the text after the last token, or the whole value when there is no token.
			result.append(val.substring(continueFrom, val.length()));
			return result.toString();
		} else {
			return "";
		}
	}
	
	
	protected void save(String key,String value)
	{
		store.save(key, value,this);
	}
	
	protected <T> T get(String key) throws GalnofenException
	{
		return store.get(key,this);
	}
	
	/**
	 * A GalnofenException from the store counts as absence, so has returns false instead of
	 * throwing.
	 */
	protected boolean has(String key)
	{
		boolean found = false;
		try
		{
			found = store.get(key,this)!=null;
		}
		catch (GalnofenException e)
		{
			found = false;
		}
		return found;
	}
	
	protected void remove(String key)
	{
		if (has(key))
			store.remove(key,this);
	}
	
	protected Api Api()
	{
		return apiManager.Api();
	}
	
	public  TaskScheduler getTaskScheduler()
	{
		return this.taskScheduler;
	}
	
	public void onCreate(Activity activity) {}
	
	/**
	 * Each listener registered since the last resume receives one dismissal, and the list is then
	 * emptied.
	 */
	public void onResume(Activity activity) {
		if (takeoverListeners.get().size()>0)
		{
			for (TakeoverListener listener : takeoverListeners.get())
			{
				listener.onDismissTakeover();
			}
			
			takeoverListeners.get().clear();
		}
	}
	
	public void onPause(Activity activity) {}
	
	public void onStart(Activity activity) {}

	public void onStop(Activity activity) {}
	
	public void  onRestart(Activity activity) {}

	public void  onDestroy(Activity activity) {}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

	protected void registerListener(TakeoverListener takeoverListener) {
		takeoverListeners.get().add(takeoverListener);
	}
	
	/**
	 * Interpolates text using the API header JSON and this plugin's envars. Any exception,
	 * including one raised while building the header, makes the result null.
	 */
	public String stringInterpolation(String text){
		String interpolatedString = null;
		try {
			JSONObject headerJson = new ApiHeader(getGalnofenContext()).toJsonWithHeader();
			JSONObject envarsJson = getEnvars();
			GalnofenStringInterpolation galnofenStringInterpolation = new GalnofenStringInterpolation(headerJson, envarsJson);
			interpolatedString = galnofenStringInterpolation.interpolateString(text);
		} catch (Exception e) {
			interpolatedString = null;
		}
		return interpolatedString;
	}
}
