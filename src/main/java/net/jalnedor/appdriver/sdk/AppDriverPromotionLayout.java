package net.jalnedor.appdriver.sdk;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.SortedMap;
import java.util.TreeMap;

import net.jalnedor.appdriver.sdk.compress.AppDriverUtil;
import net.jalnedor.appdriver.sdk.compress.PromotionWebViewClient;
import net.jalnedor.appdriver.sdk.compress.SdkConfig;

/**
 * The promotion screen: a web view, handled by PromotionWebViewClient, that loads the signed
 * promotion page of the environment's base URL. Its context is the hosting Activity.
 */
public final class AppDriverPromotionLayout extends FrameLayout {
  
  public AppDriverPromotionLayout(Activity activity, int mediaId, String identifier) {
    super(activity);
    
    WebView webView = new WebView(activity);
    
    webView.setWebViewClient(new PromotionWebViewClient(this));
    
    addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    
    SortedMap<String, String> params = new TreeMap<String, String>();
    params.put("identifier", identifier);
    params.put("media_id", String.valueOf(mediaId));
    
    webView.loadUrl(AppDriverUtil.getBaseUrl() + "promotion?"
        + AppDriverUtil.buildSignedQuery(params, SdkConfig.appKey));
  }
  
  /**
   * Finishes the hosting Activity.
   */
  public static void close(AppDriverPromotionLayout layout) {
    ((Activity) layout.getContext()).finish();
  }
  
  public static Context getContext(AppDriverPromotionLayout layout) {
    return layout.getContext();
  }
}
