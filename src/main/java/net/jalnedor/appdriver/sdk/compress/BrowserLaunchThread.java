/*
 * Runs off the caller's thread and walks a list of files, reading each one's JSON by name and
 * building a TrackingSender from its tracking_mode and advertisement_type. A sender that is
 * neither complete nor canceled sends its request, and any redirect URL it returns becomes
 * refreshUrl. refreshUrl carries across iterations: it is handed to some later senders, and after
 * the loop the latest non-null value is opened in the system browser through the handler.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrowserLaunchThread extends Thread {
  
  /**
   * Holds File objects; only their names are used, because AppDriverUtil.readFile resolves each
   * name itself.
   */
  private List files;
  
  private Handler handler;
  
  Context context;
  
  
  public BrowserLaunchThread(List files, Context context, Handler handler) {
    this.files = files;
    this.context = context;
    this.handler = handler;
  }
  
  @Override
  public void run() {
    // Latest redirect seen so far; stays null until some sender returns one.
    String refreshUrl = null;
    
    /* check the data files */
    Iterator itr = files.iterator();
    
    while(itr.hasNext()) {
      File file = (File)itr.next();
      
      /* get data */
      String value = AppDriverUtil.readFile(file.getName());
      // Files that read as null are skipped without building a sender.
      if(value == null) {
        continue;
      }
      
      TrackingSender sender = null;
      
      try {
        String redirectUrl = null;
        
        JSONObject jsonObj = new JSONObject(value);
        
        // A missing key throws JSONException, which is caught below and logged, and the loop moves
        // on to the next file.
        int trackingMode = jsonObj.getInt("tracking_mode");
        // The key looked up is "advertisement".
        String adId = jsonObj.getString("ADVERTISEMENT".toLowerCase(Locale.ENGLISH));
        int advertisementType = jsonObj.getInt("advertisement_type");
        
        // Mode 1 type 1 is a purchase record with a float price; every other type in mode 1 needs
        // only the ad id.
        if (trackingMode == 1) {
          switch (advertisementType) {
          case 1:
            sender = new TrackingSender(
                    trackingMode,
                    advertisementType, 
                    jsonObj.getString("transaction"), 
                    jsonObj.getString("production"), 
                    (float) jsonObj.getDouble("price"), 
                    jsonObj.getInt("quantity"), 
                    jsonObj.getString("price_currency"), 
                    "commodity",
                    jsonObj.getString("date")
                  );
            
            break;
          default:
            sender = new TrackingSender(trackingMode, adId);
            
            break;
          }
          
          // Gives the sender the redirect from an earlier file, or null when this is the first
          // file that produced one.
          sender.refreshUrl = refreshUrl;
        }
        else if (trackingMode == 2) {
          /* GYRO tracking does not support sandbox mode */
          if (AppDriverUtil.getEnvironmentName().equals("sandbox")) {
            // In the "sandbox" environment, mode 2 files are skipped entirely and do not affect
            // refreshUrl.
            AppDriverUtil.logInfo("AppDriverTracker", "GYRO don't support sandbox");
            
            continue;
          }
          
          switch (advertisementType) {
          case 1:
            sender = new TrackingSender(
                          trackingMode, 
                          advertisementType, 
                          adId);
            
            break;
          case 2:
            sender = new TrackingSender(
                          trackingMode,
                          advertisementType,
                          adId);
            
            break;
          case 3:
            // Type 3 reads "price" as an int, unlike the float price read for mode 1.
            sender = new TrackingSender(
                          trackingMode, 
                          advertisementType, 
                          jsonObj.getString("transaction"), 
                          jsonObj.getString("production"), 
                          jsonObj.getInt("price"), 
                          jsonObj.getInt("quantity"), 
                          jsonObj.getString("price_currency"), 
                          "commodity",
                          jsonObj.getString("date")
                        );
            
            break;
          default:
            // Unknown mode 2 types get a sender built from the mode alone, plus the current
            // refreshUrl.
            sender = new TrackingSender(2);
            
            sender.refreshUrl = refreshUrl;
            
            break;
          }
        }
        
        /* get redirect URL */
        if (sender.isSendComplete()) {
          redirectUrl = null;
        }
        else if (sender.isCanceled()) {
          redirectUrl = null;
        }
        else {
          // redirectUrl is read only after sendRequest returns, so it reflects this request.
          sender.sendRequest();
          redirectUrl = sender.redirectUrl;
        }
        
        // A null redirect does not overwrite an earlier one: if file A redirects to X and file B
        // returns none, X is still opened.
        if (redirectUrl != null) {
          refreshUrl = redirectUrl;
        }
      }
      catch (JSONException ex) {
        AppDriverUtil.logException("AppDriverTracker", "falied to parse json", ex);
      }
      
    }
    
    // With no redirect or no context, nothing is launched.
    if (refreshUrl != null && context != null) {
      AppDriverUtil.logDebug("AppDriverTracker", "launch browser:" + refreshUrl);
      
      /* launch system browser */
      Intent intentLaunchBrowser = new Intent("android.intent.action.VIEW", 
                                     Uri.parse(refreshUrl));
      // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context such as
      // a service.
      intentLaunchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      
      // The intent is posted to the handler, so BrowserLaunchRunnable runs on the handler's thread
      // rather than on this one.
      handler.post(new BrowserLaunchRunnable(this, intentLaunchBrowser));
    }
  }
}
