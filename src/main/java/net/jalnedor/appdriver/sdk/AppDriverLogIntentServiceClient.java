/*
 * Each public method starts AppDriverLogIntentService with an intent whose "command" extra names
 * the job: startSession, stopSession or logEvent. The logEvent call also adds an
 * AppDriverLogEventExtra under "ex_object".
 */
package net.jalnedor.appdriver.sdk;

import android.content.Context;
import android.content.Intent;

import net.jalnedor.appdriver.sdk.compress.SdkConfig;

/**
 * Starts AppDriverLogIntentService with a "command" extra, from the context given to
 * SdkConfig.init.
 */
public final class AppDriverLogIntentServiceClient {
  
  private AppDriverLogIntentServiceClient() {
  }
  
  public static void startSession() {
    start("startSession", null);
  }
  
  public static void stopSession() {
    start("stopSession", null);
  }
  
  public static void logEvent(String eventName) {
    start("logEvent", new AppDriverLogEventExtra(eventName, null, null, null, null));
  }
  
  private static void start(String command, AppDriverLogEventExtra extra) {
    // Every call depends on SdkConfig.init having run first, because both the intent and the
    // service start use this stored context.
    Context context = SdkConfig.context;
    
    Intent intent = new Intent(context, AppDriverLogIntentService.class);
    intent.putExtra("command", command);
    
    if (extra != null) {
      intent.putExtra("ex_object", extra);
    }
    
    context.startService(intent);
  }
}
