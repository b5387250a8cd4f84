/*
 * Loads banner ads through MoPubView and keeps loaded views per activity so they can be destroyed
 * with it. loadAd picks an ad unit id for the banner size from the envars, sets one proxy as every
 * listener of the view and starts loading. The proxy passes closed, failed and loaded events to
 * the caller's AdListener and records each loaded view in moPubViewMap under the requesting
 * activity. onDestroy removes that activity's entry and destroys its views.
 */
package galnofen.android.plugins;

import android.app.Activity;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.AdPlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

@Plugin(version = "1.0")
public class MopubPlugin extends BasePlugin implements AdPlugin,galnofen.android.core.plugin.interfaces.Plugin{

    private static Logger log = new Logger(MopubPlugin.class);
    /**
     * Views that finished loading, keyed by activity; an entry appears only after the first
     * successful load, and failed views are destroyed rather than stored.
     */
    private HashMap<Activity, ArrayList<MoPubView>> moPubViewMap = new HashMap<Activity,ArrayList<MoPubView>>();


    @Override
    public void init() {    }

    @Override
    public void loadAd(AdListener bannerListener, BannerSize size,
            String zone, Activity activity) {
        // The view is created before the id check; when no id is found, it is dropped without
        // loading.
        MoPubView moPubView = new MoPubView(activity);
        String appid = getAdUnitIdBySize(size);
        // An empty id means neither the size-specific nor the fallback entry exists, so failure is
        // reported synchronously.
        if(appid.equals("")){
            bannerListener.onBannerFailed("[MopubPlugin] Json Parsing Error");
            return;
        }
        moPubView.setAdUnitId(appid);
        MoPubBannerDelegateProxy mopubBannerDelegateProx = new MoPubBannerDelegateProxy(bannerListener,activity);
        moPubView.setOnAdClickedListener(mopubBannerDelegateProx);
        moPubView.setOnAdClosedListener(mopubBannerDelegateProx);
        moPubView.setOnAdFailedListener(mopubBannerDelegateProx);
        moPubView.setOnAdLoadedListener(mopubBannerDelegateProx);
        moPubView.setOnAdWillLoadListener(mopubBannerDelegateProx);
        moPubView.loadAd();
    }



    private String getAdUnitIdBySize(BannerSize size) {
        // Reads an "adUnitId" object keyed by the size's toString; with
        // {"adUnitId":{"S":"id1"},"appId":"id0"}, size S gives "id1" and any other size gives
        // "id0". optString returns "" when a key is absent, which triggers the fallback and,
        // without "appId", the empty result.
        JSONObject adUnitIds = this.getEnvars().optJSONObject("adUnitId");
        String adUnitId="";
        if(adUnitIds!=null)
            adUnitId = adUnitIds.optString(size.toString());
        if(adUnitId.equals(""))
            adUnitId=this.getEnvars().optString("appId");
        log.d("[mopubplugin]getadbysize():" + adUnitId);
        return adUnitId;
    }

    private class MoPubBannerDelegateProxy implements MoPubView.OnAdClickedListener,MoPubView.OnAdClosedListener,MoPubView.OnAdFailedListener,MoPubView.OnAdLoadedListener, MoPubView.OnAdWillLoadListener{
        private AdListener bannerListener;
        private Activity activity;
        private MoPubBannerDelegateProxy(AdListener bannerListener, Activity activity){
            this.bannerListener = bannerListener;
            this.activity = activity;
        }
        
        @Override
        public void OnAdClicked(MoPubView moPubView) {
        }

        @Override
        public void OnAdClosed(MoPubView moPubView) {
            bannerListener.onBannerClosed(moPubView);
        }

        @Override
        public void OnAdFailed(MoPubView moPubView) {
            // The failure is forwarded with an empty reason, and the view is destroyed instead of
            // tracked.
            bannerListener.onBannerFailed("");
            moPubView.destroy();
        }

        @Override
        public void OnAdLoaded(MoPubView moPubView) {
            bannerListener.onBannerLoaded(moPubView);
            // Creates the list on the first load for this activity; the contains check keeps a
            // view that loads again from being added twice.
            if(!moPubViewMap.containsKey(activity))moPubViewMap.put(activity, new ArrayList<MoPubView>());
            if(!moPubViewMap.get(activity).contains(moPubView))moPubViewMap.get(activity).add(moPubView);
        }

        @Override
        public void OnAdWillLoad(MoPubView moPubView, String url) {
        }

    }

    @Override
    public void onDestroy(Activity activity)
    {
        if(moPubViewMap.containsKey(activity))
        {
            // remove returns the list and drops the entry in one step, so a later onDestroy for
            // the same activity does nothing.
            Iterator<MoPubView> its = moPubViewMap.remove(activity).iterator();
            while(its.hasNext()){
                // Each destroy has its own try, so one failing view does not stop the rest from
                // being destroyed.
                try{
                    MoPubView view = its.next();
                    view.destroy();
                }catch(Exception e){
                    log.d(e);
                }
            }
        }
    }

    
}
