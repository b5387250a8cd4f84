/*
 * Runs each queued intent on the IntentService worker thread and turns its "command" extra into a
 * SessionManager call, ignoring intents that have no extras or no command. The three logging
 * commands read an AppDriverLogEventExtra from "ex_object" and pass its fields on. "stopSession"
 * ends the session only when this process is not in the foreground, while "forceStopSession" ends
 * it without that check.
 */
package net.jalnedor.appdriver.sdk;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.jalnedor.appdriver.sdk.compress.SessionManager;

public class AppDriverLogIntentService extends IntentService {
  
  public AppDriverLogIntentService(String name) {
    super(name);
  }
  
  public AppDriverLogIntentService() {
    super("AppDriverLogIntentService");
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }
    
    String command = extras.getString("command");
    if (command == null) {
      return;
    }
    
    if (command.equals("startSession")) {
      SessionManager.startSession();
    }
    else if (command.equals("logEvent")) {
      AppDriverLogEventExtra ex = 
          (AppDriverLogEventExtra)extras.getSerializable("ex_object");
      
      SessionManager.logEvent(ex.getEventName());
    }
    else if (command.equals("logEvents")) {
      AppDriverLogEventExtra ex = 
          (AppDriverLogEventExtra)extras.getSerializable("ex_object");
      
      SessionManager.logEventWithInfo(ex.getEventName(), ex.getInfo());
    }
    else if (command.equals("logError")) {
      AppDriverLogEventExtra ex = 
          (AppDriverLogEventExtra)extras.getSerializable("ex_object");
      
      SessionManager.logError(ex.getErrorId(), ex.getMessage(), ex.getException());
    }
    else if (command.equals("stopSession")) {
      ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    
      int pid = android.os.Process.myPid();
    
      /* In foreground ? */
      Boolean isForeground = true;
    
      // isForeground starts as true, so if this process's pid is not in the list, the session is
      // left running.
      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        if (appProcess.pid != pid) {
          continue;
        }
      
        // Only IMPORTANCE_FOREGROUND counts, so a visible or background importance lets
        // stopSession run below.
        isForeground = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        break;
      }
      
      if (!isForeground) {
        SessionManager.stopSession();
      }
    }
    else if (command.equals("forceStopSession")) {
      // Skips the foreground check, so the session ends even while the app is on screen.
      SessionManager.stopSession();
    }
  }
}
