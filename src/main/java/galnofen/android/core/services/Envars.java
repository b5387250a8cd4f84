/*
 * Holds the current environment variables as one JSONObject and keeps them refreshed. init() loads
 * the saved copy from the store, or the bundled configuration when none is saved, applies any
 * debug log level from it, and schedules repeated update() calls. Each update asks the ApiManager
 * for getEnvars asynchronously. On success the returned object replaces the current one and is
 * saved under a key built from package name, version name and version code, and every registered
 * listener is told of the change. getEnvars, getJson and getAbstractedKeys read whichever object
 * is current.
 */
package galnofen.android.core.services;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.Constants;
import galnofen.android.core.Galnofen;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiResponse;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Envars implements ApiListener, Service
{
    private static Logger log = new Logger(Envars.class);
    /**
     * The update callback and readers share this reference, and a new envars object replaces the
     * old one whole.
     */
    private AtomicReference<JSONObject> envars = new AtomicReference<JSONObject>();
    private String prefKey;
    private Store store;
    private ApiManager apiManager;
    private GalnofenContext context;
    private final AtomicBoolean isUpdating = new AtomicBoolean();
    /**
     * PluginLoader adds EnvarsListener plugins here while loading them.
     */
    private final List<EnvarsListener> listeners = new LinkedList<EnvarsListener>();
    private final TaskScheduler scheduler;
    private static final String KEY_UPDATE_INTERVAL = "updateInterval";
    private static final String KEY_METACONF_UPDATE_INTERVAL = "galnofen.android.envars.updateInterval";
    public static final String GALNOFEN_ENVARS_SYSTEM_NAMESPACE = "galnofen";
    public static final String GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE = "plugins";

    public Envars(Store store, ApiManager apiManager,
                  GalnofenContext context, TaskScheduler scheduler)
    {
        this.store = store;
        this.context = context;
        this.apiManager = apiManager;
        this.scheduler = scheduler;
    }

    public void init()
    {

        try
        {
            loadDiskEnvars();
            // The default interval comes from app metadata. An updateInterval inside the envars
            // section, found through getJson, overrides it.
            int updateInterval = context.getMetadata().getInt(KEY_METACONF_UPDATE_INTERVAL);
            JSONObject json = getJson("envars");
            if (json != null && json.has(KEY_UPDATE_INTERVAL)) {
                // optInt gives 0 for a non-numeric value, which then falls back to 60.
                updateInterval = json.optInt(KEY_UPDATE_INTERVAL);
            }

            // Applied from the loaded copy before any scheduled update runs.
            setDubugLogLevel(this.getEnvars());
            // Intervals of 30 or less become 60: 20 gives 60, 30 gives 60, and 120 stays 120.
            scheduler.scheduleAtFixedRate(new Runnable()
            {
                public void run()
                {

                    try
                    {
                        update();
                    }
                    catch (GalnofenException e)
                    {
                        log.e(e);
                    }

                }
            }, updateInterval > 30 ? updateInterval : 60L, false);
        }
        catch (GalnofenException e)
        {
            // Any failure above, such as having neither a stored nor a bundled configuration, is
            // only logged. Scheduling is then skipped, so no periodic updates run.
            log.e(e);
        }
    }

    /**
     * Reads galnofen.debugLogLevel and matches only the exact uppercase names. A missing or unknown
     * value leaves the level unchanged.
     */
    private void setDubugLogLevel(JSONObject envars)
    {

        HashMap<String, Constants.LogLevel> logLevelMap = new HashMap<String, Constants.LogLevel>();
        logLevelMap.put("ERROR", Constants.LogLevel.Error);
        logLevelMap.put("WARNING", Constants.LogLevel.Warning);
        logLevelMap.put("INFO", Constants.LogLevel.Info);
        logLevelMap.put("DEBUG", Constants.LogLevel.Debug);
        logLevelMap.put("TRACE", Constants.LogLevel.Trace);

        String envarsLogLevel = null;
        if (envars != null)
        {
            JSONObject mjson = envars.optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
            if (mjson != null)
            {
                envarsLogLevel = mjson.optString("debugLogLevel", null);
            }
            if (envarsLogLevel != null)
            {
                Constants.LogLevel level = logLevelMap.get(envarsLogLevel);
                if (level != null)
                {
                    Galnofen.setLogLevel(level);
                }
            }


        }
    }


    public void update() throws GalnofenException
    {
        // The guard prevents overlapping requests. The flag is set before the request is queued,
        // and cleared in apiSuccess and apiFailed.
        if (isUpdating.compareAndSet(false, true))
        {
            apiManager.
                    Api().
                    withMethod("getEnvars").
                    withListeners(this).
                    usingAsync(true).
                    execute();
        }
    }

    private void loadDiskEnvars() throws GalnofenException
    {
        // The key includes the package version, so after an app version change nothing is found
        // and the bundled configuration is used until an update succeeds.
        String sEnvars = (String) store.get(getPrefKey(), this);

        if (sEnvars == null)
        {
            sEnvars = context.getBundleConfiguration();
        }

        if (sEnvars == null)
        {
            throw new GalnofenException("Cannot found bundled configuration.");
        }
        try
        {
            setEnvars(sEnvars);
        }
        catch (Exception e)
        {
            // A stored string that fails to parse, is empty or is not an object falls back to the
            // bundled configuration; if that also fails, the exception propagates.
            setEnvars(context.getBundleConfiguration());
        }
    }

    private String getPrefKey()
    {
        if (prefKey == null)
        {
            // Example: package pkg, version name 1.2 and version code 5 give the key pkg-1.2-5.
            // The key is computed once and reused.
            prefKey = String.format("%s-%s-%d", context.getPackageName(), context.getPackageVersionName(),
                    context.getPackageVersionCode());
        }
        return prefKey;
    }

    public void setEnvars(String jsonString) throws GalnofenException
    {

        try
        {
            // A top-level array or string throws ClassCastException, not GalnofenException;
            // loadDiskEnvars catches both.
            JSONObject object = (JSONObject) new JSONTokener(jsonString).nextValue();
            setEnvars(object);
        }
        catch (JSONException e)
        {
            throw new GalnofenException(e);
        }
    }

    public void setEnvars(JSONObject object) throws GalnofenException
    {
        // An empty object is rejected and the current envars are kept, so this method never puts
        // an empty object into the reference.
        if (object.length() > 0)
        {
            envars.set(object);
        }
        else
        {
            throw new GalnofenException("The envars is empty");
        }
    }

    public JSONObject getEnvars()
    {
        // Null until the first successful setEnvars, which init triggers through loadDiskEnvars.
        return envars.get();
    }

    /**
     * The top-level key is tried first, then galnofen.plugins.<key>. The result is never null: it
     * is an empty object when the key is absent.
     */
    public JSONObject getJson(String key)
    {
        JSONObject json = getEnvars().optJSONObject(key);
        if(json == null)
        {
            JSONObject mJson = getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
            if(mJson!=null)
            {
                JSONObject pJson = mJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
                if(pJson!=null)
                {
                    json = pJson.optJSONObject(key);
                }
            }
        }

        if (json == null)
        {
            json = new JSONObject();
        }

        return json;
    }

    /**
     * Finds a key shaped like "a:b" whose second segment equals key. For example, "ad:banner" with
     * key "banner" returns ["ad","banner"]. Top-level keys are checked before galnofen.plugins
     * keys, and the first match in iteration order wins.
     */
    public String[] getAbstractedKeys(String key)
    {
        JSONObject json = getEnvars();
        // org.json keys are Strings, so the raw iterator's elements are cast.
        Iterator keys = json.keys();

        String thekey = null;
        String[] theSplitedKeys = null;
        while(keys.hasNext())
        {
            thekey = (String) keys.next();

            // Keys without a colon split into one part and are skipped. "a:b:c" with key b matches
            // and returns all three parts.
            theSplitedKeys = thekey.split(":");

            if(theSplitedKeys.length > 1 && theSplitedKeys[1].equals(key))
                return theSplitedKeys;
        }

        JSONObject mJson = getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
        if(mJson!=null)
        {

            JSONObject pJson = mJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);


            if(pJson!=null)
            {
                keys = pJson.keys();

                while(keys.hasNext())
                {
                    thekey = (String) keys.next();

                    theSplitedKeys = thekey.split(":");

                    if(theSplitedKeys.length > 1 && theSplitedKeys[1].equals(key))
                        return theSplitedKeys;
                }
            }
        }

        return null;
    }

    public void apiSuccess(Api api)
    {
        // Cleared first so that any failure below still lets the next scheduled update send a
        // request.
        isUpdating.set(false);
        ApiResponse res = api.getApiResponse();
        try
        {
            JSONObject params = res.getParams();
            // If params has no envars object, this throws JSONException, which is caught below,
            // and nothing changes.
            JSONObject envars = params.getJSONObject("envars");
            // An empty object throws here, before saving, so the stored copy and the listeners are
            // left untouched.
            setEnvars(envars);
            if (envars != null)
            {
                // Saved under the per-version key so that the next init loads it instead of the
                // bundle.
                store.save(getPrefKey(), envars.toString(), this);
            }

            this.envars.set(envars);
            // Listeners run only after the new object is set and saved.
            onEnvarsChange();

        }
        catch (GalnofenException e)
        {
            log.d(e);
        }
        catch (Exception e)
        {
            log.d(e);
        }

    }

    public void apiFailed(Api api, List<GalnofenException> e)
    {
        // Cleared so the next scheduled tick can try again.
        isUpdating.set(false);
        for (GalnofenException exception : e)
        {
            log.d(exception);
        }
    }

    public void addListeners(EnvarsListener... listeners)
    {
        for (EnvarsListener listener : listeners)
        {
            // Nulls are skipped but duplicates are not, so a listener added twice is notified
            // twice.
            if (listener != null)
                this.listeners.add(listener);
        }

    }

    private void onEnvarsChange()
    {
        for (EnvarsListener listener : listeners)
        {
            try
            {
                // One listener's exception is logged and does not stop the rest.
                listener.onEnvarsChange();
            }
            catch (Exception e)
            {
                log.d(e);
            }

        }
    }
}
