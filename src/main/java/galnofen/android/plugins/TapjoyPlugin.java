/*
 * Wraps the Tapjoy SDK as a takeover, banner, messages and pay-per-action plugin.
 * onEnvarsChange(boolean) connects with appId and appSecret, reconnects only when appId changes
 * and sets up video caching. init passes true, so missing credentials throw there, while later
 * envars changes only log a warning. Each takeover that is shown is added to takeoverListeners,
 * and the next onResume treats the return as a dismissal. checkMessages fetches the point balance,
 * spends all of it and reports the spent amount as one CreditsMessage; the checkingPoints flag
 * keeps checks from overlapping.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyDisplayAdSize;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.CreditsMessage;
import galnofen.android.core.messages.Message;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.AdPlugin;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

@Plugin(preload=true, version="1.0",ensureExist = "com.tapjoy.TapjoyConnect")
public class TapjoyPlugin extends BasePlugin implements TakeoverPlugin, AdPlugin, MessagesPlugin, galnofen.android.core.plugin.interfaces.PpaPlugin, EnvarsListener, galnofen.android.core.plugin.interfaces.Plugin{

	
	private static Logger log = new Logger(TapjoyPlugin.class);
	/**
	 * When true, checkMessages fails at once without asking Tapjoy.
	 */
	private boolean ignoreMessage = false;
	/**
	 * Set when a point request is issued; cleared by every ending callback of
	 * TapjoyPointsDelegateProxy, and not on a positive balance, which still waits for the spend
	 * result.
	 */
	private boolean checkingPoints = false;
	/**
	 * Null at first, so the first valid envars always trigger a connect.
	 */
	private String currentAppId;
	private int currentVideoCacheCount = 0;
	
	/**
	 * Listeners of takeovers that were shown and not yet reported dismissed; drained in onResume.
	 */
	private ArrayList<TakeoverListener> takeoverListeners = new ArrayList<TakeoverListener>();
	
	private static final String KEY_DEBUG = "debug";
	private static final String KEY_CACHE_VIDEO = "cacheVideo";
	private static final String KEY_VIDEO_COUNT = "videoCount";
	private static final String KEY_VIDEO = "video";
	private static final String KEY_VIDEO_CACHECOUNT = "cacheCount";
	private static final String KEY_VIDEO_ENABLE = "enable";


	@Override
	public void init() {
		
		onEnvarsChange(true);	
	}

	@Override
	public void onEnvarsChange() {
		onEnvarsChange(false);
		
	}

	private void onEnvarsChange(boolean isInit) {
		String appid;
		String appSecret;
		JSONObject envars = getEnvars();

		appid = envars.optString("appId");
		appSecret = envars.optString("appSecret");
		// optString returns "" for a missing key, so a missing id or secret takes the error
		// branch.
		if( !appid.equals("") && !appSecret.equals("")) {
			ignoreMessage = envars.optBoolean("ignoreMessage", false);
			
			TapjoyLog.enableLogging(this.getEnvars().optBoolean(KEY_DEBUG, false));
			
			Context context = this.getGalnofenContext().getContext();
			
			boolean appIdHasChanged = false;
			// Only an appId change reconnects; a changed secret with the same id is not applied.
			if(!appid.equals(currentAppId)) {
				TapjoyConnect.requestTapjoyConnect(context, appid, appSecret);
				currentAppId = appid;
				appIdHasChanged = true;
			}
			
			int videoCacheCount;
			// A "video" object wins over the flat keys: {"video":{"cacheCount":3}} gives 3, and
			// without it "videoCount" is used.
			if(envars.has(KEY_VIDEO))
				videoCacheCount = envars.optJSONObject(KEY_VIDEO).optInt(KEY_VIDEO_CACHECOUNT, 0);
			else
				videoCacheCount = envars.optInt(KEY_VIDEO_COUNT, 0);
			
			// Caching is reconfigured only for a positive count that differs from the last one or
			// follows a reconnect; e.g. last 3, new 3, same appId does nothing, while new 5
			// applies. A count of 0 leaves earlier settings in place.
			if(videoCacheCount > 0 && (videoCacheCount != currentVideoCacheCount || appIdHasChanged)) {
				currentVideoCacheCount = videoCacheCount;
				TapjoyConnect.getTapjoyConnectInstance().setVideoCacheCount(videoCacheCount);
								
				// Enable flag comes from the same source as the count and defaults to true.
				if(envars.has(KEY_VIDEO))
					TapjoyConnect.getTapjoyConnectInstance().enableVideoCache(envars.optJSONObject(KEY_VIDEO).optBoolean(KEY_VIDEO_ENABLE, true));
				else
					TapjoyConnect.getTapjoyConnectInstance().enableVideoCache(envars.optBoolean(KEY_CACHE_VIDEO, true));
				
				// cache video ad
				TapjoyConnect.getTapjoyConnectInstance().initVideoAd(new TapjoyVideoDelegateProxy());
			}
			
		}else{
			if(isInit){
				throw new RuntimeException("[TapjoyPlugin]Parse Envars Error");
			}else{
				log.w("[TapjoyPlugin]Parse Envars Error");
			}
		}
	}

	@Override
	public boolean isAvailable(String zone, String feature) {
		return this.getGalnofenContext().isOnline();
	}

	@Override
	public void loadTakeover(String zone, TakeoverListener takeoverListener, Activity activity) {
		// An empty feature sends the request down the featured-app path.
		loadTakeover(zone,"", takeoverListener, activity);
	}

	@Override
	public void loadTakeover(String zone, String feature, TakeoverListener takeoverListener, Activity activity) {
		
		// shouldShowTakeover is asked before and after didFinishedLoadingTakeover, so the listener
		// can decline at either point; it is registered for dismissal only when the offers are
		// actually shown.
		if(feature.equals("offerwall")){
			if(takeoverListener.shouldShowTakeover()){
				takeoverListener.didFinishedLoadingTakeover();
				if(takeoverListener.shouldShowTakeover()){
					TapjoyConnect.getTapjoyConnectInstance().showOffers();
					takeoverListeners.add(takeoverListener);
				}
			}
		}else{
			// Any other feature loads a featured app asynchronously; the proxy finishes the load
			// and show steps.
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(new TapjoyFeaturedTakeoverDelegateProxy(activity, takeoverListener));
		}
		
	}
	
	public class TapjoyFeaturedTakeoverDelegateProxy implements TapjoyFeaturedAppNotifier{
		
		private TakeoverListener takeoverListener;
		private Activity activity;
		
		public TapjoyFeaturedTakeoverDelegateProxy(Activity activity,
				TakeoverListener takeoverListener) {
			this.activity = activity;
			this.takeoverListener = takeoverListener;
		}

		@Override
		public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
			// Loading is reported first, then the ad is shown and tracked only if the listener
			// still agrees.
			takeoverListener.didFinishedLoadingTakeover();
			boolean shouldShowTakeover = takeoverListener.shouldShowTakeover();
			if(shouldShowTakeover){
				TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
				takeoverListeners.add(takeoverListener);
			}
		}

		@Override
		public void getFeaturedAppResponseFailed(String error) {
			this.takeoverListener.didFailedToLoadTakeover();
			log.d("loadtakeover error: %s", error);
		}
		
	}

	public class TapjoyVideoDelegateProxy implements TapjoyVideoNotifier{

		private boolean videoAvailable = false;
		
		@Override
		public void videoComplete() {
			
		}

		@Override
		public void videoError(int error) {
			videoAvailable = false;
			
		}

		@Override
		public void videoReady() {
			videoAvailable = true;
		}
		
	}

	@Override
	public void checkMessages(MessagesListener callback, MessageType... type) {
		if(ignoreMessage){
			callback.onMessagesFailed(new GalnofenException("[TapjoyPlugin]Messages ignored"));
			log.d("[TapjoyPlugin]OnMessagesFailed");
			return;
		}
		boolean shouldCheckMessage = false;
		// Only a Credits type starts a check, and only if none is running; otherwise the caller
		// gets an empty list at once.
		for(MessageType msgType : type){
			if(msgType == MessageType.Credits){
				if( ! checkingPoints ){
					shouldCheckMessage = true;
				}
				break;				
			}
		}
		
		if(shouldCheckMessage){
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyPointsDelegateProxy(callback));
			checkingPoints = true;
		}else{
			callback.onMessagesReceived(new ArrayList<Message>());
			log.d("[TapjoyPlugin]should not show");
		}
		
	}
	
	public class TapjoyPointsDelegateProxy implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyAwardPointsNotifier{

		private MessagesListener messagesListener;
		private int points = 0;
		private boolean successfulgetpoints = false;
		
		public TapjoyPointsDelegateProxy(MessagesListener messagesListener){
			this.messagesListener = messagesListener;
		}
		
		@Override
		public void getAwardPointsResponse(String currencyName, int pointTotal) {
		}

		@Override
		public void getAwardPointsResponseFailed(String error) {
			messagesListener.onMessagesFailed(new GalnofenException("[Tapjoy]getAwardPointsResponseFailed:"+error));
			log.d("[TapjoyPlugin]OnMessagesFailed");
			checkingPoints = false;
		}

		@Override
		public void getUpdatePoints(String currencyName, int pointTotal) {
			log.d("%d tapjoy points is to be spent",pointTotal);
			// A positive balance is spent in full and remembered, so the final message credits
			// that amount; e.g. a balance of 40 spends 40 and reports 40.
			if(pointTotal > 0){
				TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal,this);
				points = pointTotal;
			}else{
				messagesListener.onMessagesReceived(new ArrayList<Message>());
				log.d("0 tapjoy point ... ignore");
				checkingPoints = false;
			}
		}

		@Override
		public void getUpdatePointsFailed(String error) {
			messagesListener.onMessagesFailed(new GalnofenException("[Tapjoy]getUpdatePointsFailed:"+error));
			checkingPoints = false;
			log.d("[TapjoyPlugin]OnMessagesFailed");
		}

		@Override
		public void getSpendPointsResponse(String currencyName, int pointTotal) {
			// Reports the amount saved in getUpdatePoints, not the pointTotal this callback
			// receives.
			log.d("tapjoy point ok ... adding %d", points);
			
			messagesListener.onMessagesReceived(buildTapjoyPointsMessages(currencyName, points));
			checkingPoints = false;
		}

		@Override
		public void getSpendPointsResponseFailed(String error) {
			log.d("[TapjoyPlugin]OnMessagesFailed");
			messagesListener.onMessagesFailed(new GalnofenException("[Tapjoy]getSpendPointsResponse:"+error));
			checkingPoints = false;
		}

		
		
	}

	private List<Message> buildTapjoyPointsMessages(String currencyName, int pointTotal) {
		List<Message> msgs = new ArrayList<Message>();
		long expTs = -1;
		long creatTs = System.currentTimeMillis();
		
		// One message built from the class name, the fixed "TapjoyPoint" strings, an empty JSON
		// object, the point amount and the two timestamps.
		Message msgPointTotal = new CreditsMessage(TapjoyPlugin.class.getName(), "TapjoyPoint", new JSONObject(), pointTotal, "TapjoyPoint" , expTs, creatTs);
		
		msgs.add(msgPointTotal);
		return msgs;
	}

	/**
	 * banner
	 */
	@Override
	public void loadAd(AdListener bannerListener, BannerSize size, String zone,
			Activity context) {
		//disable Tapjoy's own banner auto refresh
		TapjoyConnect.getTapjoyConnectInstance().enableBannerAdAutoRefresh(false);
		// Size720x120 requests the 768x90 banner; Size320x50 and any other size request 320x50.
		switch(size){
			case Size720x120:
				TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_768X90);
				break;
			case Size320x50:
			default:
				TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_320X50);
				break;			
		}
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(new TapjoyBannerDelegateProxy(bannerListener));

	}
	
	public class TapjoyBannerDelegateProxy implements TapjoyDisplayAdNotifier {
		private AdListener adListener;
		
		public TapjoyBannerDelegateProxy(AdListener adListener){
			this.adListener = adListener;
		}
		
		@Override
		public void getDisplayAdResponse(View adView) {
			// The view and error text are passed to the framework listener unchanged.
			adListener.onBannerLoaded(adView);
		}

		
		@Override
		public void getDisplayAdResponseFailed(String error) {
			adListener.onBannerFailed(error);		
		}
		
	}

	
	/**
	 * ppa
	 */
	@Override
	public void actionComplete(String key) {
		
		// Unmapped keys are only logged; mapped codes go straight to Tapjoy with nothing stored
		// locally.
		String tapjoyCode = getPpaCodes(key);
		if(tapjoyCode != null){
			log.d("tapjoy actionComplete %s.",tapjoyCode);
			TapjoyConnect.getTapjoyConnectInstance().actionComplete(tapjoyCode);
		}else{
			log.w("tapjoy actionComplete key: %s mapping not found.",key);
		}

	}
	private String getPpaCodes(String key) {
		// Null when "ppa", its "mappings" object or the key is missing.
		JSONObject ppa = this.getEnvars().optJSONObject("ppa");
		if(ppa!=null){
			JSONObject mappings = ppa.optJSONObject("mappings");
			if(mappings!=null ){
				return mappings.optString(key, null);
			}
		}
		return null;
	}

	
	/**
	 * dismiss detection
	 */
	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		// Any takeover shown earlier is treated as dismissed on the next resume; each listener is
		// told once, and clearing the list keeps later resumes from repeating it.
		if(takeoverListeners.size() != 0 ){
			log.d("[ dismiss detection ] should dismiss");
			for(int i = 0; i < takeoverListeners.size(); i++){
				takeoverListeners.get(i).onDismissTakeover();
			}
			takeoverListeners.clear();
			
		}else{
			log.d("[ dismiss detection ] no takeoverlistener");
		}
	}

}
