/*
 * Runs plugin discovery and keeps a name-keyed cache of loaded plugins. init() discovers plugins
 * and then loads each one that discovery lists for preload. getPlugin(name) returns the cached
 * instance, or loads it through a PluginLoader and caches it on success. getPlugins(type) asks
 * discovery for metadata by interface and resolves each entry through getPlugin. The cache is a
 * plain HashMap with no locking.
 */
package galnofen.android.core.plugin;

import java.util.HashMap;
import java.util.LinkedList;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

public class PluginManager {
    private static Logger log = new Logger(PluginManager.class);


    private PluginContext pluginContext;
    private PluginDiscovery discovery;
    private HashMap<String, Plugin> pluginCache = new HashMap<String, Plugin>();

    public PluginManager(GalnofenContext context, GalnofenServices services) throws GalnofenException {
        pluginContext = new PluginContext(context, services);
        discovery = new PluginDiscovery(pluginContext);
    }

    /**
     * Preloading takes its list from discovery, so discover() runs first.
     */
    public void init() throws GalnofenException {
        discovery.discover();
        preloadPlugins();
    }

    public <T extends Plugin> LinkedList<T> getPlugins(Class<?> type) throws GalnofenException {
        LinkedList<PluginMetadata> metas = discovery.getPluginsByInterface(type);
        LinkedList<T> plugins = new LinkedList<T>();
        for (PluginMetadata meta : metas) {
            try {
                // A plugin that fails to load is logged and skipped, so the result can be shorter
                // than the metadata list, or empty.
                plugins.add(this.<T>getPlugin(meta.getPluginName()));
            } catch (Exception e) {
                log.d(e);
            }
        }
        return plugins;
    }


    @SuppressWarnings("unchecked")
    public <T extends Plugin> T getPlugin(String name) throws GalnofenException {
        try {
            T plugin = null;
            // Only successful loads are cached, so a name that failed is loaded again on the next
            // call.
            plugin = (T) pluginCache.get(name);
            if (plugin == null) {
                PluginMetadata meta = discovery.getMetadataByName(name);
                if (meta == null) {
                    throw new GalnofenException("Get Plugin failed, no pluginMetadata: " + name + " ");
                }

                plugin = this.<T>getPlugin(meta);
                if (plugin == null) {

                    throw new GalnofenException("Get Plugin failed : " + name + " ");
                }

                pluginCache.put(name, plugin);

            }
            return plugin;
        }
        catch(Exception e)
        {
            // Every failure, including a GalnofenException thrown above, comes out wrapped in a
            // new GalnofenException.
            throw new GalnofenException(e);
        }
    }

    protected <T extends Plugin> T getPlugin(PluginMetadata pluginMetadata) {

        PluginLoader<T> loader = new PluginLoader<T>(pluginMetadata, pluginContext);
        loader.run();

        // The loader's stored error is not passed on; a failed load shows only as null.
        return loader.pluginLoaded() ? loader.getPlugin() : null;

    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }

    public void preloadPlugins() {
        LinkedList<PluginMetadata> preload = discovery.getPreloadPlugins();
        for (PluginMetadata meta : preload) {
            try {
                getPlugin(meta.getPluginName());
            } catch (GalnofenException e) {
                log.d(e);
            }
        }
    }

    public LinkedList<Plugin> getAllActivePlugin() {
        // Returns a new list, so callers that change it do not touch the cache.
        return new LinkedList<Plugin>(pluginCache.values());
    }
}
