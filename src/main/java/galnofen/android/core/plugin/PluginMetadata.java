/*
 * Holds what is known about one plugin class: the class itself, the interfaces it is listed under,
 * and its version, envars namespace and name, each assigned once in the constructor. PluginLoader
 * reads the class and interfaces, and PluginManager keys its cache by the name.
 */
package galnofen.android.core.plugin;

import java.util.List;

import galnofen.android.core.plugin.interfaces.Plugin;

public class PluginMetadata {

    private final Class<? extends Plugin> clz;
    /**
     * Stored as passed in; PluginLoader checks it for EnvarsListener.
     */
    private final List<Class<?>> interfaces;
    private final String pluginVersion;
    private final String envarsNamespace;
    private final String pluginName;

    public Class<? extends Plugin> getPluginClass() {
        return clz;
    }

    public List<Class<?>> getInterfaces() {
        return interfaces;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getEnvarsNamespace() {
        return envarsNamespace;
    }

    public String getPluginName() {
        return pluginName;
    }

    public PluginMetadata(Class<? extends Plugin> clz, List<Class<?>> interfaces, String pluginVersion,
                          String envarsNamespace, String pluginName) {
        super();
        this.clz = clz;
        this.interfaces = interfaces;
        this.pluginVersion = pluginVersion;
        this.envarsNamespace = envarsNamespace;
        this.pluginName = pluginName;
    }

}
