package galnofen.android.core.mediation;

import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

/**
 * Answers, without loading anything, whether some takeover plugin of the zone's selection is
 * enabled and available.
 */
public class ZoneCheck extends Mediation<TakeoverPlugin> {

	private static final Logger log = new Logger(ZoneCheck.class);
	private final String zone;
	private boolean available = false;

	public ZoneCheck(PluginManager pluginManager, String zone, Selector selector) {
		super(pluginManager, selector);
		this.zone = zone;
	}

	/**
	 * Tries each key of the selection in turn until one answers available.
	 */
	public boolean canMediate() {
		for (String key = selector.next(); key != null && !available; key = selector.next()) {
			try {
				callPlugin(key);
			} catch (Exception e) {
				log.d(e);
			}
		}
		return available;
	}

	@Override
	protected void callPlugin(TakeoverPlugin plugin, String feature) {
		available = plugin.isAvailable(zone, feature);
	}

	/**
	 * canMediate walks the selection itself, so a disabled or missing plugin just ends this try.
	 */
	@Override
	protected void retryNext() {
	}

	@Override
	protected void failedParentListener() {
	}
}
