/*
 * Bundles the framework context and services handed to plugins. Apart from the two plain getters,
 * each accessor fetches the current object from GalnofenServices on every call rather than caching
 * it. BasePlugin.setPluginContext reads the store, envars, scheduler and API manager from here
 * once.
 */
package galnofen.android.core.plugin;

import android.os.Handler;

import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;

public class PluginContext {

	private GalnofenServices galnofenServices;
	private GalnofenContext galnofenContext;

	private static Logger log = new Logger(PluginContext.class);

	public PluginContext(GalnofenContext galnofenContext,
			GalnofenServices services) {
		this.galnofenContext = galnofenContext;
		this.galnofenServices = services;
		
		// This check only logs, and only when both arguments are null; construction goes ahead
		// either way. With services null, every delegating getter below throws a
		// NullPointerException.
		if (galnofenContext == null && services == null){
			log.e("galnofen context or galnofen service not found!");
		}
	}

	public GalnofenContext getGalnofenContext() {
		return this.galnofenContext;
	}

	public GalnofenServices getGalnofenServices() {
		return this.galnofenServices;
	}

	public Handler getCallbackHandler() {
		return galnofenServices.getCallbackHandler();
	}

	public Store getStore() {
		return galnofenServices.getStore();
	}

	public Envars getEnvars() {
		return galnofenServices.getEnvars();
	}

	public ApiManager getApiManager() {
		return galnofenServices.getApiManager();
	}

	public TaskScheduler getTaskScheduler() {
		return galnofenServices.getTaskScheduler();
	}
	
	public ThreadPoolExecutor getThreadPoolExecutor() {
		return galnofenServices.getThreadPoolExecutor();
	}
}
