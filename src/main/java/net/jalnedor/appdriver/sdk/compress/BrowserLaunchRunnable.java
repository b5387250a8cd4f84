package net.jalnedor.appdriver.sdk.compress;

import android.content.Intent;

/**
 * Posted by BrowserLaunchThread to start its browser intent from the thread's context.
 */
final class BrowserLaunchRunnable implements Runnable {
  
  private BrowserLaunchThread thread;
  
  private Intent intent;
  
  
  BrowserLaunchRunnable(BrowserLaunchThread thread, Intent intent) {
    this.thread = thread;
    this.intent = intent;
  }
  
  public void run() {
    thread.context.startActivity(intent);
  }
}
