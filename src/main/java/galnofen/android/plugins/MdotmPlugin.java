/*
 * Reports app events to a remote event endpoint by loading a tracking URL in a zero-sized WebView
 * attached to the current activity. The create, start, resume and restart callbacks store the
 * activity, and pause, stop and destroy clear it. reportEvent sends at once when an activity is
 * held and otherwise queues the event in pendingList. setActivity with a non-null activity replays
 * the queue and then clears it. init reports an "install" event, which is queued unless an
 * activity is already held; logEvent and the session methods do nothing.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.util.Logger;

@Plugin(preload=true,version="1.0")
public class MdotmPlugin extends BasePlugin implements EnvarsListener, galnofen.android.core.plugin.interfaces.AnalyticsPlugin,galnofen.android.core.plugin.interfaces.Plugin
{
    private Logger log = new Logger(MdotmPlugin.class);
    private Activity activity;
    
    /**
     * Events waiting for an activity, kept in arrival order and emptied by setActivity.
     */
    ArrayList<PendingEvent> pendingList = new ArrayList<PendingEvent>();

    private class PendingEvent{
        public String eventName;
        public Map<String, String> parameter;
        
        PendingEvent(String eventName, Map<String,String> parameter)
        {
            this.eventName=eventName;
            this.parameter = parameter;
        }
    }
    
    @Override
    public void init()
    {
        // An empty parameter map gives an empty transaction id.
        reportEvent("install", new HashMap<String,String>());
    }

    @Override
    public void onEnvarsChange()
    {        
    }

    @Override
    public void onCreate(Activity activity)
    {
        super.onCreate(activity);
        setActivity(activity);
    }

    @Override
    public void onResume(Activity activity)
    {
        super.onResume(activity);
        setActivity(activity);
    }

    @Override
    public void onPause(Activity activity)
    {
        setActivity(null);
        super.onPause(activity);
    }

    @Override
    public void onStart(Activity activity)
    {
        super.onStart(activity);
        setActivity(activity);
    }

    @Override
    public void onStop(Activity activity)
    {
        setActivity(null);
        super.onStop(activity);
    }

    @Override
    public void onRestart(Activity activity)
    {
        super.onRestart(activity);
        setActivity(activity);
    }

    @Override
    public void onDestroy(Activity activity)
    {
        setActivity(null);
        super.onDestroy(activity);
    }

    @Override
    public void logEvent(String eventName, Map<String, String> parameter) 
    {
        
    }


    @Override
    public void logStartSession(Context context) 
    {        
        
    }

    @Override
    public void logEndSession(Context context) 
    {        
    }

    // Reports now if an activity is attached, otherwise queues the event until one is set.
    public void reportEvent(String eventName, Map<String, String> parameter) 
    {

        try
        {
            if(activity!=null){
                StringBuilder stringBuilder =new StringBuilder();
                // Parameters are flattened into "key:value " pairs in map iteration order; for
                // example, {level=3} gives "level:3 ".
                for(String key : parameter.keySet()){
                    stringBuilder.append(key+":"+parameter.get(key)+" ");
                }
                String transcationId = stringBuilder.toString();
                // The transaction id is cut to 32 characters, so the 8-character "level:3 " is
                // unchanged and a 40-character string keeps only its first 32.
                transcationId= transcationId.substring(0, Math.min(transcationId.length(), 32));
                reportMdotMAppEvent(activity,getGalnofenContext().getPackageName(),
                        getGalnofenContext().getDeviceId().getInstallId(),
                        eventName,transcationId);
                log.d("mdotm report: \n event: %s \n param: %s",eventName,transcationId);
            }else{
                // The parameter map is stored by reference, so changes the caller makes before
                // replay affect the queued event.
                pendingList.add(new PendingEvent(eventName,parameter));
            }
        }catch (Exception e)
        {
            // A failure while reporting is logged and the event is dropped rather than queued.
            log.w(e);
        }
    }
    
      private void reportMdotMAppEvent(Activity activity,
          String appid,
          String usertoken,
          String eventid,
          String transactionid)
      {
            WebView mdotmwebview = new WebView(activity.getBaseContext());
            ViewGroup.LayoutParams webview_parms = new ViewGroup.LayoutParams(0, 0);
            mdotmwebview.setLayoutParams(webview_parms);


            // Device identifiers are sent by default; with "useDeviceId" set to false, both stay
            // empty strings.
            Boolean useDeviceId = getEnvars().optBoolean("useDeviceId",true);
            String deviceid="";
            String imei="";
            if(useDeviceId){
                try{
                    // A null or failing lookup is replaced by "0", so the URL always carries a
                    // value for each identifier.
                    imei=getGalnofenContext().getTeleponyId();
                    if(imei==null)
                        imei="0";
                }catch (Exception e){
                    imei="0";
                }
                try{
                    deviceid=getGalnofenContext().getAndroidId();
                    if(deviceid==null)
                        deviceid="0";
                }catch (Exception e){
                    deviceid="0";
                }
            }
            // Each value is URL-encoded so that spaces and colons in the transaction id survive as
            // query parameters.
            String url = "http://ads.mdotm.com/ads/event.php?appid=" + URLEncoder.encode(appid) + "&usertoken="
                         + URLEncoder.encode(usertoken) + "&eventid=" + URLEncoder.encode(eventid) + "&transactionid="
                         + URLEncoder.encode(transactionid) + "&deviceid=" + URLEncoder.encode(deviceid) + "&imei=" + URLEncoder.encode(imei);
            mdotmwebview.getSettings().setJavaScriptEnabled(true);
            try 
            {
                mdotmwebview.loadUrl(url);
                // The view is added to the window's root view; load or attach failures are only
                // logged, so this method does not throw from here.
                ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
                contentView.addView(mdotmwebview);
            } 
            catch (Exception e) 
            {
                log.d("mdotmunitrack : MdotM Tracking Exception");
            }
        }

    public void setActivity(Activity activity)
    {
        // Setting null only stops direct reporting; queued events stay until the next non-null
        // activity.
        this.activity = activity;
        if(activity!=null){
            // Each replay calls reportEvent while an activity is set, so the event is sent rather
            // than queued again, and the list is not changed during the loop.
            for(PendingEvent pendingEvent :pendingList){
                reportEvent(pendingEvent.eventName, pendingEvent.parameter);
            }
            pendingList.clear();
        }
    }

}
