/*
 * Galnofen implements this and passes itself to PluginManager, giving plugins the services that
 * onBoot builds.
 */
package galnofen.android.core;

import android.os.Handler;

import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.api.ApiManager;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.Store;

public interface GalnofenServices {
    
    Handler getCallbackHandler();
    
    ApiManager getApiManager();
    
    Store getStore();
    
    Envars getEnvars();
   
    TaskScheduler getTaskScheduler();
    
    ThreadPoolExecutor getThreadPoolExecutor();

}
