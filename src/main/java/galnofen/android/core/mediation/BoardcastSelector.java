package galnofen.android.core.mediation;

import java.util.LinkedList;

import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;

/**
 * <p>
 * <code>BoardcastSelector</code> will select all active plugins in turn
 * 
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @param <T> the generic type
 * @hide Galnofen Internal Use
 */
public class BoardcastSelector<T extends Plugin> implements Selector {

	private final LinkedList<Plugin> plugins;
	
	/**
	 * Instantiates a new boardcast selector.
	 *
	 * @param pluginManager the plugin manager
	 * @param clz the class
	 */
	public BoardcastSelector(PluginManager pluginManager, Class<T> clz){
		// Takes a snapshot of the active plugins at construction. Each next removes the head, so
		// each plugin name is returned once in list order, then null.
		this.plugins = new LinkedList<Plugin>(pluginManager.getAllActivePlugin());
	}
	
	@Override
	public String next() {
		Plugin p =  plugins != null && plugins.size() > 0  ? plugins.remove(0) : null;
		String pluginName = null;
		
		if(p != null){
			pluginName = p.getName();
		}
		
		return pluginName;
	}

}
