/*
 * Public SDK entry points, all running against one singleton that owns the runtime services. boot
 * builds, in order, the context, a callback Handler, a worker pool and task scheduler, the store,
 * the API manager, envars, the plugin manager, the mediation manager and the installation tracker;
 * isBoot is true only once every step has finished. Calls for ads, takeovers, messages, offers,
 * events, sessions and activity lifecycle go to the mediation or plugin manager, and most failures
 * become debug logs or listener error callbacks rather than exceptions. Work that needs the UI is
 * posted to the callback Handler. purgeInstance tears the services down so that a later boot
 * rebuilds them.
 */
package galnofen.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.concurrent.ApiThreadPoolExecutor;
import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.concurrent.UnbounedThreadpoolExecutor;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.listener.Callbacks;
import galnofen.android.core.listener.GalnofenCallback;
import galnofen.android.core.mediation.Lifecycle;
import galnofen.android.core.mediation.MediationManager;
import galnofen.android.core.mediation.lifecycle.ActivityLifecycleParams;
import galnofen.android.core.mediation.lifecycle.ActivityResultLifecycleParams;
import galnofen.android.core.mediation.lifecycle.LifecycleParams;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.Listeners.OffersListener;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.InstallationTracker;
import galnofen.android.core.services.Store;
import galnofen.android.core.ui.ForceShowTakeoverListener;
import galnofen.android.plugins.OffersPlugin;
import galnofen.android.plugins.VersionPlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class Galnofen implements GalnofenServices{
    
    /**
     * Single shared instance. The constructor is private, so every static method acts on this
     * object.
     */
    public static final Galnofen INSTANCE = new Galnofen();
    
    private static Logger log = new Logger(Galnofen.class);

    
    /**
     * Null before boot, after a failed boot and after purge. isBoot tests it, so it decides
     * whether most calls do anything.
     */
    private GalnofenContext galnofenContext = null;
    private ThreadPoolExecutor threadPoolExecutor;
    
    ApiManager apiManager;
    PluginManager pluginManager;
    MediationManager mediationManager;
    private TaskScheduler taskScheduler;
     
    /**
     * Created with the instance rather than in onBoot and never cleared by purge, so callbacks can
     * be added before boot and stay registered across a purge.
     */
    Callbacks callbacks = new Callbacks();
    
    private Store store;
    private Envars envars;
    private Handler callbackHandler;
    
    private InstallationTracker installTracker;

    private Galnofen() {
    }

    
    /**
     * Order matters: the context comes first because the store, API manager, envars and plugins
     * all take it. Envars and plugins are initialised before MediationManager, which takes both.
     * Any exception is only logged, and drops the context, so the SDK stays unbooted and a later
     * boot tries again.
     */
    public void onBoot(Configuration configuration, Context context, String extraApiParam) {
        try {
            
            if (configuration == null) {
                // With no configuration, the one-argument constructor loads one from the
                // application and throws if none is found; the throw ends in the catch below.
                galnofenContext = new GalnofenContextImpl(context);
            } else {
                galnofenContext = new GalnofenContextImpl(context, configuration);
            }    
            ((GalnofenContextImpl) galnofenContext).setExtraApiParams(extraApiParam);
            
            // The no-argument Handler binds to the calling thread's Looper and throws if that
            // thread has none. Runnables posted later by showCustomerSupport, showMoreApps and
            // checkVersionUpdate run on that thread.
            callbackHandler = new Handler();
            
            // General worker pool. It is passed to the task scheduler and returned by
            // getThreadPoolExecutor.
            threadPoolExecutor = new UnbounedThreadpoolExecutor(4, 10, 30L, TimeUnit.SECONDS);
            taskScheduler = new TaskScheduler(threadPoolExecutor);           
            
            // The store is initialised before the API manager and envars are built, and envars
            // receives this same store.
            store = new Store(galnofenContext);
            store.init();
            
            apiManager = new ApiManager(new ApiThreadPoolExecutor(2, 4, 10L, 30L, TimeUnit.SECONDS), galnofenContext);
            apiManager.prestartCoreThread();
            
            envars = new Envars(store, apiManager, galnofenContext, taskScheduler);
            pluginManager = new PluginManager(galnofenContext, this);
            
            envars.init();
            pluginManager.init();
            
            mediationManager = new MediationManager(pluginManager, envars);
            
            installTracker = new InstallationTracker(galnofenContext.getContext());
            // Schedules installation tracking once at boot. onResume schedules it again through
            // checkReferral on every resume after boot.
            installTracker.schedule(this, pluginManager);
            
            
        } catch (Exception e) {
            log.e(e);
            galnofenContext = null;
        }
    }
    
    /**
     * Static form of isBoot for callers that do not hold the instance.
     */
    public static boolean isReady() {
        return INSTANCE.isBoot();
    }
    
    public boolean isBoot() {
        // True from the end of a successful onBoot until purge. A failure partway through onBoot
        // nulls the context again, so partial setup never counts as booted.
        return (galnofenContext!=null && galnofenContext.getConfiguration()!=null);
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    public ApiManager getApiManager() {
        return apiManager;
    }
    
    public Store getStore() {
        return store;
    }
    
    public Envars getEnvars() {
        return envars;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }
    
    public PluginManager getPluginManager() {
        return pluginManager;
    }
    
    public Handler getCallbackHandler() {
        return callbackHandler;
    }

    public static void boot(Context context) {
        boot(context, null);
    }

    /**
     * The extra header string is stored on the context as its extra API params.
     */
    public static void boot(Context context, String extraApiHeader) {
        boot(null, context, extraApiHeader);
    }

    public static void boot(Configuration config, Context context) {
        boot(config, context, null);
    }

    public static void boot(Configuration config, Context context, String extraApiHeader) {
        // Repeated boots do nothing while booted. After a failed boot or a purge, the next call
        // runs onBoot again.
        if (!INSTANCE.isBoot()) {
            INSTANCE.onBoot(config, context, extraApiHeader); 
            
            
            log.d("Galnofen Loaded");
        }
        
    }

    
    /**
     * Re-runs the installation tracker schedule. Only onResume calls it, and only while booted.
     */
    private void checkReferral() {
        installTracker.schedule(this, getPluginManager());
    }
    
    public static void loadTakeover(String zone, final TakeoverListener takeoverListener, Activity activity) {
        // Before boot or after purge the listener gets didFailedToLoadTakeover at once and nothing
        // is loaded.
        if(INSTANCE.isBoot() && INSTANCE!=null) {
            MediationManager med = INSTANCE.getMediationManager();
            med.loadTakeover(zone, takeoverListener, activity);
        } else {
            takeoverListener.didFailedToLoadTakeover();
            log.w("Muenris instance is purged or null.");
        }
    }

    public static void loadAd(BannerSize size, String zone, AdListener adListener, Activity activity) {
        try {
            // Before boot getMediationManager returns null, so the call throws and the catch
            // reports onBannerFailed to a non-null listener.
            MediationManager med = INSTANCE.getMediationManager();
            med.loadAd(size, zone, adListener, activity);
        } catch (Exception e) {
            log.d(e);
            if (adListener != null) {
                adListener.onBannerFailed("failed to loadAd");
            }
        }
    }

    public static void loadAd(String zone, AdListener adListener,
            Activity activity) {
        try {
            MediationManager med = INSTANCE.getMediationManager();
            // screenLayout masked with SCREENLAYOUT_SIZE_MASK keeps only the size bits.
            // Extra-large screens get a 720x120 banner; small, normal and large screens get
            // 320x50.
            final boolean xlarge = ((activity.getResources().getConfiguration().screenLayout
                    & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE);
            if (xlarge) {
                med.loadAd(BannerSize.Size720x120, zone, adListener, activity);
            } else {
                med.loadAd(BannerSize.Size320x50, zone, adListener, activity);
            }
        } catch (Exception e) {
            log.d(e);
            if (adListener != null) {
                adListener.onBannerFailed("failed to loadAd");
            }
        }
    }
    
    /**
     * An empty type list is passed through unchanged. Failures reach the listener as a
     * GalnofenException.
     */
    public static void checkMessages(MessagesListener listener, MessageType... type) {
        try {
            MediationManager med = INSTANCE.getMediationManager();
            med.checkMessages(listener, type);
        } catch (Exception e) {
            log.d(e);
            if(listener!=null) {
                listener.onMessagesFailed(new GalnofenException("failed to check message"));
            }
        }
    }
    
    public static void showOffers(OffersListener listener,Activity activity) {
        try {
            // Looks the plugin up by the name "offers" and casts it. Before boot the plugin
            // manager is null, so this throws and the listener receives didFailedToLoadTakeover.
            OffersPlugin offer = (OffersPlugin)INSTANCE.getPluginManager().getPlugin("offers");
            offer.showOffers(listener,activity);
        } catch(Exception e) {
            log.d(e);
            if(listener!=null) {
                listener.didFailedToLoadTakeover();
            }
        }
    }
    
    public static JSONObject getOffers() {
        try {
            // Any failure, including being called before boot, returns an empty JSONObject instead
            // of throwing.
            OffersPlugin offer = (OffersPlugin)INSTANCE.getPluginManager().getPlugin("offers");
            return offer.getOffers();
        } catch(Exception e) {
            log.d(e);
            return new JSONObject();
        }
    }
    
    public static boolean hasOffers() {
        try {
            OffersPlugin offer = (OffersPlugin)INSTANCE.getPluginManager().getPlugin("offers");
            // True only when the feed has at least one entry. Any exception counts as no offers.
            return offer.getFeed().length()>0;
        } catch(Exception e) {
            log.d(e);
            return false;
        }
    }
    
    /** logs an event 
     * @param eventName event name
     * @param parameter map of values **/
    public static void logEvent(String eventName,Map<String, String> parameter) {
        try {
            // A null map is replaced by an empty HashMap, so the mediation manager always receives
            // a map.
            if (parameter != null) {
                INSTANCE.getMediationManager().logEvent(eventName, parameter);
            } else {
                INSTANCE.getMediationManager().logEvent(eventName, new HashMap<String, String>());
            }
        } catch (Exception e) {
            log.d(e);
        }
    }
    
    /** logs a start of session **/
    public static void logStartSession(Context context) {
        try {
            // The boolean picks the kind of session event: true here for a start, false in
            // logEndSession for an end.
            INSTANCE.getMediationManager().logSession(context,true);
        } catch(Exception e) {
            log.d(e);
        }
    }
    
    /** logs an end of session **/
    public static void logEndSession(Context context) {
        try {
            INSTANCE.getMediationManager().logSession(context,false);
        } catch (Exception e) {
            log.d(e);
        }
    }
        
    /** shows customer support **/
    public static void showCustomerSupport(final Activity activity) {
        try {
            if(hasCustomerSupport() && activity==null)
                throw new GalnofenException("activity null");
            // Before boot the callback Handler is null, so post throws and the outer catch logs
            // it. Otherwise the lookup and takeover load run later on the Handler's thread.
            INSTANCE.getCallbackHandler().post(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        TakeoverPlugin cs = (TakeoverPlugin)INSTANCE.getPluginManager().getPlugin("customersupport");
                        // The zone is an empty string, the same value hasTakeover uses when it
                        // checks availability.
                        cs.loadTakeover("", new ForceShowTakeoverListener(), activity);
                    } catch(Exception e) {}
                }
                
            });
        } catch (Exception e) {
            log.d(e);
        }
    }
    
    /** shows more apps **/ 
    public static void showMoreApps(final Activity activity) {
        try {
            // Does nothing when more apps is unavailable. The null-activity check applies only
            // when it is available.
            if(hasMoreApps()) {
                if(activity==null)
                    throw new GalnofenException("activity null");
                
                INSTANCE.getCallbackHandler().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            TakeoverPlugin takeoverPlugin = (TakeoverPlugin) INSTANCE.getPluginManager().getPlugin("moreapps");
                            takeoverPlugin.loadTakeover("", new ForceShowTakeoverListener(), activity);
                        } catch (Exception e) {
                            log.d(e);
                        }  
                    }
                    
                });
                
            }
        } catch (Exception e) {
            log.d(e);
        }
    }
    
    /** returns whether more apps is available **/
    public static boolean hasMoreApps() {
        return hasTakeover("moreapps");
    }
    
    /** returns whether customer support is available **/
    public static boolean hasCustomerSupport() {
        return hasTakeover("customersupport");
    }
    
    /**
     * Looks for the key at the top level of envars, then under galnofen.plugins. If neither has it,
     * returns false without touching the plugin. Availability is checked with empty zone strings,
     * and any exception counts as unavailable.
     */
    private static boolean hasTakeover(String key) {
        try {
            // For example, envars {"moreapps":{...}} match directly, and
            // {"galnofen":{"plugins":{"moreapps":{...}}}} match through the nested path.
            JSONObject json = INSTANCE.getEnvars().getEnvars().optJSONObject(key);
            if(json==null) {
                JSONObject mJson = INSTANCE.getEnvars().getEnvars().optJSONObject("galnofen");
                if(mJson!=null) {
                    JSONObject pJson = mJson.optJSONObject("plugins");
                    if(pJson!=null) {
                        json = pJson.optJSONObject(key);
                    }
                }
            }
            if(json==null)
                return false;
            TakeoverPlugin takeoverPlugin = (TakeoverPlugin)INSTANCE.getPluginManager().getPlugin(key);
            // Both conditions must hold. isEnabled is called only when isAvailable returns true.
            return takeoverPlugin.isAvailable("", "") && takeoverPlugin.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }
    
    /** checks version update **/
    public static void checkVersionUpdate(final Activity activity) {
        try {
            // A null activity is rejected before anything is posted, so no work is queued.
            if(activity==null)
                throw new GalnofenException("activity null");
            
            INSTANCE.getCallbackHandler().post(new Runnable() {
                
                @Override
                public void run() { 
                    try {
                        VersionPlugin version = (VersionPlugin)INSTANCE.getPluginManager().getPlugin("version");
                        version.checkVersion(activity);
                    } catch (Exception e) {
                        log.d(e);
                    }
                }
            });
            
        } catch (Exception e) {
            log.d(e);
        }
    }
    
    /** call at the end of your action to notify Galnofen that the actionKey is completed **/ 
    public static void actionComplete(String actionKey) {
        try {
            // A null key is logged as a warning, and the mediation manager is not called.
            if(actionKey==null)
                throw new GalnofenException("actionKey null");
            INSTANCE.getMediationManager().actionComplete(actionKey);
        } catch (Exception e) {
            log.w(e);
        }
    }
    
    public static void onCreate(Activity activity) {
        // Boots with the activity as Context and no configuration, so the configuration comes from
        // the application. When already booted this does nothing before the broadcast.
        boot(activity);
        boardcastLifecycle(Lifecycle.onCreate, new ActivityLifecycleParams(activity));
    }
    
    public static void onPause(Activity activity) {
        boardcastLifecycle(Lifecycle.onPause, new ActivityLifecycleParams(activity));
    }
    
    public static void onResume(Activity activity) {
        boardcastLifecycle(Lifecycle.onResume, new ActivityLifecycleParams(activity));
        // Installation tracking is rescheduled on every resume once booted.
        if(Galnofen.INSTANCE!=null && Galnofen.INSTANCE.isBoot()) {
            Galnofen.INSTANCE.checkReferral();
        }
    }
    
    public static void onStart(Activity activity) {
        boardcastLifecycle(Lifecycle.onStart, new ActivityLifecycleParams(activity));
    }
    
    public static void onStop(Activity activity) {
        boardcastLifecycle(Lifecycle.onStop, new ActivityLifecycleParams(activity));
    }
    
    public static void onDestroy(Activity activity) {
        boardcastLifecycle(Lifecycle.onDestroy, new ActivityLifecycleParams(activity));
    }
    
    public static void onRestart(Activity activity) {
        boardcastLifecycle(Lifecycle.onRestart, new ActivityLifecycleParams(activity));
    }
    
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boardcastLifecycle(Lifecycle.onActivityResult, new ActivityResultLifecycleParams(activity, requestCode, resultCode, data));
    }
    
    private static void boardcastLifecycle(Lifecycle cycle, LifecycleParams params) {
        try {
            // Lifecycle events that arrive before boot or after purge are dropped, not queued.
            if (INSTANCE.getMediationManager() != null && INSTANCE.isBoot()) {
                INSTANCE.getMediationManager().boardcastActivityLifecycle(cycle, params);
            }
        } catch (Exception e) {
            log.d(e);
        }
    }
    
    public static void purgeInstance() {
        try {
            // Purging an unbooted instance does nothing. Exceptions during teardown are only
            // logged, which can leave some fields set.
            if(INSTANCE.isBoot()) {
                INSTANCE.purge();
            }
        } catch (Exception e) {
            log.d(e);
        }
    }
    
    private Callbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Works before boot and after purge, because callbacks is never cleared.
     */
    public static void addCallback(final GalnofenCallback callback) {
        INSTANCE.getCallbacks().addCallback(callback);
    }
    
    public static void removeCallback(final GalnofenCallback callback) {
        INSTANCE.getCallbacks().removeCallback(callback);
    }
    
    public static boolean hasCallback(final Class<? extends GalnofenCallback> clz) {
        return INSTANCE.getCallbacks().hasCallback(clz);
    }
    
    public static <T extends GalnofenCallback> T getCallback(final Class<? extends GalnofenCallback> clz) {
        return INSTANCE.getCallbacks().getCallback(clz);
    }
    
    /**
     * Teardown order: the Handler is cleared first, so later posts fail into their catch blocks.
     * The scheduler is cancelled before the pool it was built on is shut down, and
     * ThreadPoolExecutor.purge removes cancelled tasks still queued.
     */
    private void purge() {
        
        callbackHandler = null;
        
        taskScheduler.cancel();
        taskScheduler.purge();
        taskScheduler = null;
        
        threadPoolExecutor.shutdown();
        threadPoolExecutor.purge();
        
        store = null;
        
        apiManager.purge();
        apiManager = null;
        
        envars = null;
        
        pluginManager = null;
        mediationManager = null;   
        
        // Cleared last. This makes isBoot false, so the next boot rebuilds every service.
        galnofenContext = null;
    }
    
    public static void setLogLevel(Constants.LogLevel level) {
        // Sets the level on Logger directly, so it works with or without boot.
        Logger.setLogLevel(level);
    }

}
