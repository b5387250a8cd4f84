/*
 * Holds one log request: an event name, an info map, an error id, a message and a throwable. They
 * are set only by the constructor and read through getters. Being Serializable lets the whole
 * object travel as an Intent extra. AppDriverLogIntentServiceClient.logEvent fills only the event
 * name and leaves the rest null.
 */
package net.jalnedor.appdriver.sdk;

import java.io.Serializable;
import java.util.Map;

/**
 * The "ex_object" extra of an AppDriverLogIntentService intent: an event, or an error, to log.
 */
public final class AppDriverLogEventExtra implements Serializable {
  
  private String eventName;
  
  private Map<String, String> info;
  
  private String errorId;
  
  private String message;
  
  private Throwable exception;
  
  
  public AppDriverLogEventExtra(String eventName, Map<String, String> info, String errorId,
      String message, Throwable exception) {
    this.eventName = eventName;
    this.info = info;
    this.errorId = errorId;
    this.message = message;
    this.exception = exception;
  }
  
  public String getEventName() {
    return eventName;
  }
  
  public Map<String, String> getInfo() {
    return info;
  }
  
  public String getErrorId() {
    return errorId;
  }
  
  public String getMessage() {
    return message;
  }
  
  public Throwable getException() {
    return exception;
  }
}
