/*
 * Drives takeover loading through TakeoverPlugin candidates supplied by the Mediation base.
 * callPlugin asks one plugin to load for the zone; when that plugin is unavailable, throws, or
 * reports failure, the mediation calls retryNext. The mediation passes itself to the plugin as the
 * TakeoverListener, so plugin callbacks arrive here and are forwarded to the caller's listener.
 * Finish, dismiss and the base's failedParentListener are posted through runOnHandler, while
 * shouldShowTakeover answers directly.
 */
package galnofen.android.core.mediation;

import android.app.Activity;

import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

public class TakeoverMediation extends Mediation<TakeoverPlugin> implements
		TakeoverListener {

	private static final Logger log = new Logger(TakeoverMediation.class);
	private final TakeoverListener listener;
	private final Activity activity;
	private final String zone;

	public TakeoverMediation(PluginManager pluginManager,
			Selector selector, String zone, TakeoverListener listener,
			Activity activity) {
		super(pluginManager, selector);
		this.listener = listener;
		this.activity = activity;
		this.zone = zone;
	}
	
	@Override
	protected void failedParentListener() {
		
		runOnHandler(new Runnable() {
			
			public void run() {
				listener.didFailedToLoadTakeover();
				
			}
		});
		
	}

	@Override
	protected void callPlugin(TakeoverPlugin plugin, String feature) {

		try {
			String feat = feature!=null?feature:"";
			if (plugin.isAvailable(zone,feat))
				plugin.loadTakeover(zone, feature, this,activity);
			else
			{
				log.d("not ava. %s : %s", zone,feat);
				retryNext();
			}
		} catch (Throwable e) {
			retryNext();
		}

	}

	public void didFinishedLoadingTakeover() {
		runOnHandler(new Runnable() {

			public void run() {
				try {
					
					listener.didFinishedLoadingTakeover();
				} catch (Exception e) {
					log.w(e);

				}

			}
		});
	}

	/**
	 * Answered on the calling thread, unlike the posted callbacks, because the plugin needs the
	 * boolean back immediately.
	 */
	public boolean shouldShowTakeover() {
		return listener.shouldShowTakeover();
	}
	
	public void onDismissTakeover() {
		runOnHandler(new Runnable() {

			public void run() {
				listener.onDismissTakeover();

			}
		});
	}

	/**
	 * A plugin's load failure is not forwarded to the listener; it only triggers retryNext.
	 */
	public void didFailedToLoadTakeover() {
		retryNext();
		
	}

	
}
