package galnofen.android.core.mediation;

import android.app.Activity;
import android.view.View;

import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.AdPlugin;

/**
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @see AdListener
 * 
 * @hide
 */
public class AdMediation extends Mediation<AdPlugin> implements AdListener {

	private AdListener listener;
	private final BannerSize size;
	protected Activity activity;
	private final String zone;
	
	/**
	 * Instantiates a new ad mediation.
	 *
	 * @param pluginManager  the plugin manager
	 * @param selector the selector
	 * @param size  the ad size
	 * @param zone the zone
	 * @param listener the listener
	 * @param activity the activity
	 */
	public AdMediation(PluginManager pluginManager, Selector selector,  BannerSize size, String zone ,AdListener listener, Activity activity) {
		super(pluginManager, selector);
		this.size = size;
		this.listener = listener;
		this.activity = activity;
		this.zone=zone;
	}
	
	@Override
	protected void callPlugin(AdPlugin plugin, String feature) {
		
		try{
			
			// The mediation passes itself as the listener, so plugin results go through failover
			// before reaching the caller.
			plugin.loadAd(this, this.size, this.zone,  activity);
			
		}catch(Throwable t){
			// A plugin that throws is skipped just like one that fails to load.
			this.retryNext();
		}
		
	}
	
	@Override
	protected void failedParentListener() {
		this.runOnHandler(new Runnable() {
			public void run() {
				listener.onBannerFailed("Error loading ads");
			}
			
		});
	}




	@Override
	public void onBannerLoaded(final View view) {
		this.runOnHandler(new Runnable() {
			public void run() {
				listener.onBannerLoaded(view);
			}
			
		});
		
	}




	@Override
	public void onBannerClosed(final View view) {
		this.runOnHandler(new Runnable() {
			public void run() {
				listener.onBannerClosed(view);
			}
			
		});
	}




	
	@Override
	public void onBannerFailed(String error) {
		// Plugin failures are not forwarded. The next plugin is tried, and the caller is told only
		// when none remain.
		this.retryNext();
	}
	
}
