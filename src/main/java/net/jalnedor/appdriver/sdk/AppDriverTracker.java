package net.jalnedor.appdriver.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import net.jalnedor.appdriver.sdk.compress.AppDriverUtil;
import net.jalnedor.appdriver.sdk.compress.BrowserLaunchThread;
import net.jalnedor.appdriver.sdk.compress.IncompleteDataFilter;
import net.jalnedor.appdriver.sdk.compress.SdkConfig;
import net.jalnedor.appdriver.sdk.compress.TimestampComparator;
import net.jalnedor.appdriver.sdk.compress.TrackingSender;

/**
 * Static entry points for conversion tracking. A record is stored by TrackingSender, then every
 * stored record is replayed by a BrowserLaunchThread, off the caller's thread.
 */
public final class AppDriverTracker {
  
  private AppDriverTracker() {
  }
  
  /**
   * True selects the sandbox environment, false production. Call it before any record is made,
   * since the environment is part of the record files' names.
   */
  public static void setTestMode(boolean testMode) {
    SdkConfig.setDebugMode(testMode);
  }
  
  public static void requestAppDriver(Context context, int siteId, String siteKey) {
    SdkConfig.init(siteId, siteKey, context);
  }
  
  public static void setRefresh(int refreshTime, String refreshUrl) {
    SdkConfig.setDeepLink(refreshTime, refreshUrl);
  }
  
  public static void targetComplete(String code) {
    track(new TrackingSender(1, code));
  }
  
  public static void targetCancel(String code) {
    new TrackingSender(1, code).cancel();
  }
  
  public static void paymentComplete(String transactionId, String productId, float price,
      int quantity, String currency) {
    track(new TrackingSender(1, 1, transactionId, productId, price, quantity, currency,
        "commodity", AppDriverUtil.formatDate(new Date())));
  }
  
  /**
   * Stores the sender's record unless one is stored already, then replays all stored records,
   * oldest first.
   */
  private static void track(TrackingSender sender) {
    sender.retryIfNotSent();
    
    Context context = SdkConfig.context;
    
    File[] files = context.getFilesDir().listFiles(new IncompleteDataFilter());
    
    Arrays.sort(files, new TimestampComparator());
    
    new BrowserLaunchThread(Arrays.asList(files), context,
        new Handler(Looper.getMainLooper())).start();
  }
}
