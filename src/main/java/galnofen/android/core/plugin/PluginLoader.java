/*
 * Creates one plugin by reflection from its metadata and keeps the outcome for the caller. run()
 * does the whole load on the calling thread. PluginManager calls it directly, then checks
 * pluginLoaded() before taking getPlugin(). Failures are caught and kept for getError() instead of
 * being thrown, which leaves pluginLoaded() false and the plugin null.
 */
package galnofen.android.core.plugin;

import java.lang.reflect.Constructor;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.util.Logger;

public class PluginLoader<T extends Plugin> implements Runnable {
    /**
     * Log entries are tagged with PluginManager's class, not this one.
     */
    private static Logger log = new Logger(PluginManager.class);

    private final PluginMetadata metadata;
    private final PluginContext context;
    private boolean isDone = false;
    private Throwable exception;
    private T plugin;

    public PluginLoader(PluginMetadata metadata, PluginContext context) {
        this.metadata = metadata;
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private void load() {


        try {
            // The class needs a public no-argument constructor; without one getConstructor throws
            // and the outer catch records it.
            Constructor<?> cons = metadata.getPluginClass().getConstructor();
            Object obj = cons.newInstance();
            if (!Plugin.class.isInstance(obj))
            {
                throw new GalnofenException("Plugin is not a subclass of interface " + Plugin.class.getName());
            }

            Plugin plugin = (Plugin) obj;
            // Context and metadata are set before init() so that init can already use them.
            plugin.setPluginContext(context);
            plugin.setMetadata(metadata);
            // Registration with envars happens only when the metadata lists EnvarsListener; a
            // failed cast is logged and the load goes on.
            if (metadata.getInterfaces().contains(EnvarsListener.class)) {
                try {
                    EnvarsListener envarsListner = (EnvarsListener) plugin;
                    context.getEnvars().addListeners(envarsListner);
                } catch (ClassCastException e) {
                    log.d(e);
                }
            }

            plugin.init();
            this.plugin = (T) plugin;
            // Reached only when init() returns normally, so isDone is true only for a fully
            // initialised plugin.
            isDone = true;

        } catch (Throwable e) {
            log.d(new GalnofenException(e));
            exception = e;
        }
    }

    public boolean pluginLoaded() {
        return isDone;
    }

    public T getPlugin() {
        return plugin;
    }

    public Throwable getError() {
        return exception;
    }

    @Override
    public void run() {
        load();
    }

}
