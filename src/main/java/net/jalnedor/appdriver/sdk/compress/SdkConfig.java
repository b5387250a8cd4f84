package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SdkConfig {
  
  /**
   * Stays 0 until init runs.
   */
  public static int siteId = 0;
  
  public static String appKey = "";
  
  /**
   * Shared by the whole SDK; SessionManager reads it at session start, so init must run before
   * startSession.
   */
  public static Context context;
  
  /**
   * Network Operator name.
   */
  static String networkOperatorName = "";
  
  /**
   * SIM Operator name.
   */
  static String simOperatorName = "";
  
  /**
   * User hash.
   */
  public static String userHash = "";
  
  /**
   * User ID.
   */
  static String userId = null;
  
  /**
   * Deep link type.
   */
  static int deeplinkType = 0;
  
  /**
   * Deeplink base url.
   */
  static String deeplinkBase = null;

  
  SdkConfig() {
  }
  
  public static void init(int siteId, String appKey, Context context) {
    SdkConfig.siteId = siteId;
    SdkConfig.appKey = appKey;
    SdkConfig.context = context;
    
    /* check app version */
    AppDriverUtil.getAppVersion();
    
    TelephonyManager phone = (TelephonyManager)context.getSystemService(
                                  Context.TELEPHONY_SERVICE);
    
    networkOperatorName = phone.getNetworkOperatorName();
    
    networkOperatorName = AppDriverUtil.nullToEmpty(networkOperatorName);
    
    simOperatorName = phone.getSimOperatorName();
    
    simOperatorName = AppDriverUtil.nullToEmpty(simOperatorName);
    
    String deviceId = AppDriverUtil.getDeviceId(phone);
    
    // userHash is the SHA-256 hex of whatever getDeviceId returns.
    userHash = AppDriverUtil.sha256Hex(deviceId);
    
    if (deeplinkBase == null) {
      String scheme = null;
      String host = null;
      
      try {
        // Opens this app's own package context, so the assets are read from the app's own APK,
        // including its compiled manifest.
        Context pkgContext = context.createPackageContext(
                                 context.getPackageName(), 0);

        AssetManager am = pkgContext.getAssets();

        XmlResourceParser parser = am.openXmlResourceParser("AndroidManifest.xml");

        int eventType = parser.getEventType();

        int nodeType = 0;

        while ((nodeType = parser.next()) != XmlPullParser.END_DOCUMENT) {
          if (nodeType != XmlPullParser.START_TAG) {
            continue;
          }

          if (!"data".equals(parser.getName())) {
            continue;
          }

          // Each <data> element overwrites scheme and host separately, so the last value of each
          // wins. A scheme from one element can pair with a host from another.
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("scheme")) {
              scheme = parser.getAttributeValue(i);
            }
            else if (parser.getAttributeName(i).equals("host")) {
              host = parser.getAttributeValue(i);
            }

            AppDriverUtil.logInfo("attr", parser.getAttributeName(i));
            AppDriverUtil.logInfo("attr", parser.getAttributeValue(i));
          } 
        }
      }
      catch (PackageManager.NameNotFoundException ex) {}
      catch (IOException ex) {}
      catch (XmlPullParserException ex) {}
        
      if (scheme != null) {
        if (host == null) {
          host = "undefined";
        }
        
        StringBuilder builder = new StringBuilder();
        
        builder.append(scheme);
        builder.append("://");
        builder.append(host);
        builder.append("/");
        
        deeplinkBase = builder.toString();
      }
    }
  }
  
  public static void setUserId(String id) {
    userId = id;
  }
  
  public static void setDebugMode(Boolean isDebug) {
    AppDriverUtil.setSandbox(isDebug);
  }
  
  public static void setSandboxMode(Boolean isSandbox) {
    AppDriverUtil.setDevelopment(isSandbox);
  }
  
  /**
   * Called before init, this base survives init; called after, it replaces the base found in the
   * manifest.
   */
  public static void setDeepLink(int type, String base) {
    deeplinkType = type;
    deeplinkBase = base;
  }
}
