package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.jalnedor.appdriver.sdk.AppDriverPromotionLayout;

public final class PromotionWebViewClient extends WebViewClient {
  
  /**
   * AppDriverPromotionLayout object.
   */
  private AppDriverPromotionLayout layout;
  
  public PromotionWebViewClient(AppDriverPromotionLayout layout) {
    this.layout = layout;
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    /* close command */
    if (url.equals("command://exit")) {
      // Returning true stops the WebView from trying to load the command URL.
      AppDriverPromotionLayout.close(this.layout);
      
      return true;
    }
    
    /* AppDriver scheme ? */
    if (!url.startsWith("appdriver://") 
        && !url.startsWith("appdrivers://")) {
      // false lets the WebView load ordinary links itself.
      return false;
    }
    
    /* Generate protocol */
    String protocol = null;
  
    if (url.startsWith("appdriver://")) {
      protocol = url.replace("appdriver://", "http://");
    }
    else if (url.startsWith("appdrivers://")) {
      protocol = url.replace("appdrivers://", "https://");
    }
    else {
      AppDriverUtil.logError("Invalid URL: ", url);
    }
  
    /* start resource view */
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(protocol));

    // The activity is started from the layout's context instead of the WebView's.
    Context context = AppDriverPromotionLayout.getContext(this.layout);

    context.startActivity(intent);
    
    return true;
  }
}
