package net.jalnedor.appdriver.sdk;

import android.content.Context;

/**
 * Gives the classes the host app starts for AppDriver.
 */
public final class AppDriverFactory {
  
  private AppDriverFactory() {
  }
  
  public static Class<?> getPromotionClass(Context context) {
    return AppDriverPromotionActivity.class;
  }
}
