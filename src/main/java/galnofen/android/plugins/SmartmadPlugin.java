/*
 * Serves banner ads from the madhouse AdView SDK. loadAd reads its settings from envars and
 * reports a failure to the listener when appId or adPosition is missing. Otherwise it builds a
 * SmartmadAdProxy, whose constructor creates the AdView and hands it to the listener at once.
 * Later SDK events with codes 2 and 3 become onBannerFailed calls, posted through the callback
 * handler.
 */
package galnofen.android.plugins;

import android.app.Activity;

import com.madhouse.android.ads.AdManager;
import com.madhouse.android.ads.AdView;

import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.AdPlugin;

@Plugin(version = "1.0",ensureExist = "com.madhouse.android.ads.AdView")
public class SmartmadPlugin extends BasePlugin implements AdPlugin, galnofen.android.core.plugin.interfaces.Plugin {

	@Override
	public void init() {
		
	}

	@Override
	public void loadAd(AdListener bannerListener, BannerSize size, String zone,
			Activity activity) {
		
		boolean canload = true;
		
				
		String appId = this.getEnvars().optString("appId", null);
		String adPosition = this.getEnvars().optString("adPosition", null);
		// Defaults when absent: a refresh interval of 60, animation 0 and debug off.
		int adInterval = this.getEnvars().optInt("adInterval", 60);
		int adBannerAnimation = this.getEnvars().optInt("adBannerAnimation", 0);
		boolean debug = this.getEnvars().optBoolean("debug", false);
		
		// Only the first missing setting is reported; with both missing the listener gets a single
		// appId failure.
		if(appId == null){
			bannerListener.onBannerFailed("SmartMad failed. appId null.");
			canload = false;
		}else if(adPosition == null){
			bannerListener.onBannerFailed("SmartMad failed. adPosition null.");
			canload = false;
		}
		
		// Animation values outside 0 to 8 fall back to 0; e.g. 9 becomes 0.
		if(adBannerAnimation < 0 || adBannerAnimation > 8)
			adBannerAnimation = 0;
		
		if(canload)
			new SmartmadAdProxy(bannerListener, activity, appId, adPosition, adInterval, size, adBannerAnimation, debug);
		
	}
	
	private class SmartmadAdProxy implements com.madhouse.android.ads.AdListener{
		private AdListener listener;
		
		private SmartmadAdProxy(AdListener listener, Activity activity, String appId, String adPosition, int adInterval, BannerSize size, int adBannerAnimation, boolean debug){
			
			int admeasure;
			// Size320x50 gives a measure of 320; Size720x120 and any other size give 640.
			switch(size){
				case Size320x50:
					admeasure = 320;
					break;
					
				case  Size720x120:
				default:
					admeasure = 640;
					
			}
			
			AdManager.setApplicationId(activity, appId);
			this.listener = listener;
			AdView av = new AdView(activity, null, 0, adPosition, adInterval, admeasure, adBannerAnimation, debug);
			av.setListener(this);
			// The banner is reported as loaded right after the view is built, not on an SDK event.
			listener.onBannerLoaded(av);
		}

		@Override
		public void onAdEvent(AdView adView, int errorId) {
			
					
			// Only codes 2 and 3 reach the listener; every other code is ignored. Failures are
			// posted to the callback handler so the listener runs on that handler's thread.
			switch(errorId){
			case 2:
				SmartmadPlugin.this.getGalnofenServices().getCallbackHandler().post(new Runnable(){

					@Override
					public void run() {
						listener.onBannerFailed("SmartMad failed. Invalid Ad.");
						
					}
					
				});
				break;
				
			case 3:
				SmartmadPlugin.this.getGalnofenServices().getCallbackHandler().post(new Runnable(){

					@Override
					public void run() {
						listener.onBannerFailed("SmartMad failed. Incomplete permissions.");
						
					}
					
				});
				
				break;

			default:
				break;
			}
		
		}

		@Override
		public void onAdFullScreenStatus(boolean fullScree) {
			
		}
		
	}

}
