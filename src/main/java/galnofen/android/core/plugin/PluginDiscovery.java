/*
 * Finds plugin classes in the app's own dex file and registers metadata for those named by envars
 * keys. discover collects keys from the top-level envars and from galnofen.plugins, then scans the
 * APK for annotated classes under galnofen.android.plugins. Each key is turned into a class name,
 * and its PluginMetadata is recorded by plugin name, under every interface the class declares, and
 * in the preload list when the annotation asks. The lookup methods only read these registries, so
 * before discover runs they return empty lists or null.
 */
package galnofen.android.core.plugin;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.services.Envars;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginDiscovery {

	private PluginContext pluginContext;
	private static final Logger log = new Logger(PluginDiscovery.class);
	
	/**
	 * Holds the annotated plugin classes found by the dex scan, keyed by simple class name.
	 */
	private final HashMap<String, Class<? extends Plugin>> allPlugins = new HashMap<String,Class<? extends Plugin>>();
	/**
	 * Keyed by plugin name; a later key with the same name replaces the earlier entry.
	 */
	private final HashMap<String, PluginMetadata> pluginRegistry = new HashMap<String, PluginMetadata>();
	/**
	 * Keyed by the fully qualified name of each interface a plugin class declares directly.
	 */
	private final HashMap<String, LinkedList<PluginMetadata>> interfaceRegistry = new HashMap<String, LinkedList<PluginMetadata>>();
	private final LinkedList<PluginMetadata> preloadPlugins =  new LinkedList<PluginMetadata>();
	
	public PluginDiscovery(PluginContext pluginContext ) throws GalnofenException
	{
		if(pluginContext==null)
			throw new GalnofenException("Illegal Operation, plugin context is null");
		
		this.pluginContext = pluginContext;
	}
		
	public LinkedList<PluginMetadata> getPluginsByInterface(Class<?> cls)
	{
		LinkedList<PluginMetadata> list = interfaceRegistry.get(cls.getName());
		// An unknown interface gives a new empty list that is not stored. For a known interface,
		// the registry's own list is returned.
		if (list==null)
			list = new LinkedList<PluginMetadata>();
		return list;
	}
	
	public PluginMetadata getMetadataByName(String name)
	{
		return pluginRegistry.get(name);
	}

	public LinkedList<PluginMetadata> getPreloadPlugins()
	{
		return preloadPlugins;
	}
	
	public void discover() throws GalnofenException
	{
		log.d( "#DISCOVERY START");
		final Envars env = pluginContext.getEnvars();
		final JSONObject envars = env.getEnvars();
		if (envars.length()<=0)
			throw new GalnofenException("Illegal Operation, plugin context is null");
		//strip of the galnofen namespaces
		JSONObject galnofenNamespaceEnvars = envars.optJSONObject("galnofen");
		
		JSONObject galnofenSystem = new JSONObject();
		if (galnofenNamespaceEnvars != null){
			if (galnofenNamespaceEnvars.has("plugins")) {
				galnofenSystem = galnofenNamespaceEnvars.optJSONObject("plugins");
			}
		}
		 

		// Plugin keys come from top-level envars plus galnofen.plugins, with "galnofen" itself
		// removed. Example: {"galnofen":{"plugins":{"a":{}}},"b":{}} gives keys a and b.
		JSONObject flattenedEnvars = new JSONObject();
		
		//merge with plugin namespace
		flattenedEnvars = JsonHelper.mergeJSONObject(flattenedEnvars, envars);
		flattenedEnvars = JsonHelper.mergeJSONObject(flattenedEnvars, galnofenSystem);
		flattenedEnvars.remove("galnofen");

		//scan the available plugin classes
		this.scanPluginClasses();

		
		// names() is null for an empty object, so an empty array is used instead and the loop runs
		// zero times.
		JSONArray names  = flattenedEnvars.names() == null ? new JSONArray() : flattenedEnvars.names();
		for (int i=0;i<names.length();i++)
		{
			String key = names.optString(i,"");
			// A GalnofenException for one key propagates and stops registration of the remaining
			// keys.
			discoverAndRegisterPluginMetadata( key);
		}
		
		log.d( "#DISCOVERY END");
	}
		
	protected void scanPluginClasses() {

		allAvailablePlugins();
	}
	
	@SuppressWarnings("unchecked")
	private HashMap<String, Class<? extends Plugin>>  allAvailablePlugins()
	{
		// The scan writes straight into allPlugins, so the field itself is filled and returned.
		HashMap<String, Class<? extends Plugin>> allAvaPlugins = allPlugins;
		try {
			final ClassLoader loader = pluginContext.getGalnofenContext().getContext().getClassLoader();
			// sourceDir is the installed APK path. DexFile lists every class name in it, and the
			// PathClassLoader loads those classes with the app loader as parent.
			final String apkName = pluginContext.getGalnofenContext().getContext().getPackageManager().getApplicationInfo(pluginContext.getGalnofenContext().getPackageName(), 0).sourceDir;
			DexFile dexFile = new DexFile(apkName);
			final PathClassLoader classLoader = new PathClassLoader(apkName,loader);
			Enumeration<String> entries = dexFile.entries();	
			try {
				// Fetches the next entry only while one exists and ends on null, so an empty dex
				// file skips the body.
				for (String entry =  entries.hasMoreElements() ? entries.nextElement() : null; entry !=null; entry =  entries.hasMoreElements() ? entries.nextElement() : null)
				{
					// Only classes under galnofen.android.plugins are considered, and only those
					// carrying the Plugin annotation are kept.
					if (entry.startsWith("galnofen.android.plugins"))
					{
						try
						{
							// A class that fails to load or link is logged and skipped, and the
							// scan continues with the next entry.
							Class<Plugin> cls = (Class<Plugin>) classLoader.loadClass(entry);
							galnofen.android.core.plugin.anotations.Plugin ann = cls.getAnnotation(galnofen.android.core.plugin.anotations.Plugin.class);
							if (ann!=null)
							{
								// Keyed by simple name, so when two annotated classes share a
								// simple name, only the later one is kept.
								allAvaPlugins.put(cls.getSimpleName(), cls);
							}
						}
						catch (Throwable e)
						{
							log.d( new GalnofenException(e));
						}
						
					}
				}
			} catch (Exception e) {
				throw new GalnofenException(e);
			}

		} catch (Exception e1) {
			log.w( "Error when scaning plugins %s", e1);
		}
		return allAvaPlugins;
	}
	
	private LinkedList<Class<?>> getClassInterface(Class<? extends Plugin> pluginClass)
	{
		LinkedList<Class<?>> list = new LinkedList<Class<?>>();
		// getInterfaces lists only the interfaces declared directly on this class, not inherited
		// ones.
		Class<?>[] interfaces = pluginClass.getInterfaces();
		for (Class<?> interfaceClass : interfaces)
		{
			list.add(interfaceClass);	
		
		}
		return list;
	}
	
	private PluginMetadata discoverAndRegisterPluginMetadata(String key)
			throws GalnofenException {
		String pluginName = null;
		
		Class<? extends Plugin> pluginClass = null;
		LinkedList<Class<?>> pluginInterfaces = null;
		String pluginVersion = null;
		
		// A key "cls:name" splits into the class stem and the plugin name, while a plain key
		// serves as both. Example: "video:main" looks up VideoPlugin and registers it as main,
		// whereas "video" registers VideoPlugin as video.
		String[] keyArr = key.split(":");
		String clsName = null;
		if (keyArr.length > 1) {
			clsName = keyArr[0];
			pluginName = keyArr[1];
		} else {
			clsName = keyArr[0];
			pluginName = keyArr[0];
		}

		// charAt(0) needs a non-empty stem, so an empty key throws
		// StringIndexOutOfBoundsException.
		clsName = Character.toUpperCase(clsName.charAt(0))+ clsName.substring(1) + "Plugin";
		pluginClass = allPlugins.get(clsName);

		PluginMetadata metadata = null;
		// A key with no matching annotated class registers nothing and yields null.
		if (pluginClass != null) {
			pluginInterfaces = getClassInterface(pluginClass);
			
			galnofen.android.core.plugin.anotations.Plugin ann = pluginClass.getAnnotation(galnofen.android.core.plugin.anotations.Plugin.class);

			if (ann == null)
				throw new GalnofenException(
						"Cannot find annotation galnofen.android.core.plugin.anotations.Plugin for plugin " + pluginName);

			pluginVersion = ann.version();
			String depClass = ann.ensureExist();
			// A named dependency class must load through the app class loader; otherwise
			// registering this plugin fails with a GalnofenException.
			if (depClass!=null && !depClass.equals(""))
			{
				ClassLoader classLoader = pluginContext.getGalnofenContext().getContext().getClassLoader();
				try
				{
					classLoader.loadClass(depClass);
				}
				catch (ClassNotFoundException e)
				{
					throw new GalnofenException("Plugin dependencies not resolved,  "+depClass +" not found.",e);
				}
			}
			
			//update all the registries
			metadata = new PluginMetadata(pluginClass,pluginInterfaces, pluginVersion,key, pluginName);
			pluginRegistry.put(pluginName,metadata);
			for (Class clzInterface:pluginInterfaces)
			{
				LinkedList<PluginMetadata> interfaceList = interfaceRegistry.get(clzInterface.getName());
				if (interfaceList==null)
				{
					interfaceList = new LinkedList<PluginMetadata>();
					interfaceRegistry.put(clzInterface.getName(), interfaceList);
				}
				
				if (!interfaceList.contains(metadata))
					interfaceList.add(metadata);
			}
			
			if (ann.preload())
				preloadPlugins.add(metadata);
		}

	return metadata;
}

}
