/*
 * Keeps at most one live session as a static singleton. startSession builds it from SdkConfig, the
 * log methods append timestamped events to its JSON and persist it through
 * TrackingSender.saveData, and stopSession ends it. Sending happens at both start and stop:
 * sendStoredSessions loads up to 10 stored session ids, reads their data and adds a digest.
 * postData then posts the records and, after a 200 reply, removes the ids that were sent. While a
 * session is live, its own record is flagged "is_incompleted" and its id is kept off the removal
 * list. Each static entry point checks instance first and logs instead of acting when the session
 * state doesn't fit.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager {
  
  /**
   * null means no session; startSession sets it and stopSession clears it.
   */
  private static SessionManager instance = null;
  
  private Context context;
  
  private int siteId;
  
  private String appKey;
  
  /**
   * Session id.
   */
  private String sessionId;
  
  /**
   * Session information.
   */
  private JSONObject sessionInfo;
  
  /**
   * Event list.
   */
  private JSONArray eventList;
  
  /**
   * Loaded at session start and copied into sessionInfo under "ip".
   */
  private String lastIp;
  
  /**
   * Ids gathered by sendStoredSessions for removal after a successful post; stopSession clears it
   * before its own send.
   */
  private List sessionIdList = new ArrayList<String>();

  
  /**
   * ex must be non-null, since its toString and message are read. The error becomes an "Error"
   * event whose "info" object holds errID, message, name and reason.
   */
  public static void logError(String id, String message, Throwable ex) {
    if (instance == null) {
      AppDriverUtil.logError("AppDriverISLogEvent", "The session is not yet started.");
      
      return;
    }
    
    /* event info */
    Map info = new HashMap();
    
    info.put("errID", id);
    info.put("message", message);
    info.put("name", ex.toString());
    info.put("reason", ex.getMessage());
    
    logEventWithInfo("Error", info);
    
    AppDriverUtil.logException("AppDriverISLogEvent", "logError", ex);
  }
  
  public static void logEvent(String eventName) {
    logEventWithInfo(eventName, null);
  }
  
  /**
   * A null info map gives an event that has only "event" and "timestamp".
   */
  public static void logEventWithInfo(String eventName, Map info) {
    if (instance == null) {
      AppDriverUtil.logError("AppDriverISLogEvent", "The session is not yet started.");
      
      return;
    }
    
    try {
      SessionManager service = instance;
      
      Date date = new Date();
      
      // The pattern yields local time followed by a numeric zone offset such as "+0900".
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
      
      String timestamp = sdf.format(date);
      
      JSONObject jsonEvent = new JSONObject();
      
      /* event name */
      try {
        jsonEvent.put("event", eventName);
      
        /* timestamp */
        jsonEvent.put("timestamp", timestamp);
      
        AppDriverUtil.logInfo("AppDriverISLogEvent", "event: " + eventName);
        AppDriverUtil.logInfo("AppDriverISLogEvent", "timestamp: " + timestamp);
      
        /* event info */
        if (info != null) {
          jsonEvent.put("info", new JSONObject(info));
        }
      
        /* event list */
        service.eventList.put(jsonEvent);
      
        // eventList is the same array stored in sessionInfo under "event", so the event just
        // appended is part of what saveData writes next.
        AppDriverUtil.logInfo("AppDriverISLogEvent", "eventListNow: " + service.eventList);
      
        /* save data */
        TrackingSender.saveData(service.context, service.sessionInfo, service.sessionId);
      }
      catch (JSONException ex) {
        // Wrapped so the outer catch logs it; the event is then dropped and the session continues.
        throw new SdkException(ex);
      }
    }
    catch (SdkException ex) {
      AppDriverUtil.logException("AppDriverISLogEvent", 
          "The session is not yet started.", ex);
      
      return;
    }
  }

  /**
   * Order matters. SdkConfig.init must already have run. lastIp is loaded before initSessionInfo
   * because it is copied into "ip". initSessionInfo must create eventList before the start event
   * is logged. The new session's data is saved before stored sessions are sent.
   */
  public static void startSession() {
    if (instance != null) {
      AppDriverUtil.logError("AppDriverISLogEvent", "session is already started.");
      
      return;
    }
    
    /* log */
    AppDriverUtil.logInfo("AppDriverISLogEvent", "start session.");
    
    // Assigned before setup so that the nested logEventWithInfo call passes its instance check.
    instance = new SessionManager();
    
    try {
      instance.context = SdkConfig.context;
      instance.siteId = SdkConfig.siteId;
      instance.appKey = SdkConfig.appKey;
      
      /* get last IP */
      instance.lastIp = TrackingSender.loadLastIp(instance.context);
      
      instance.initSessionInfo();
      
      /* lastIp */
      AppDriverUtil.logInfo("AppDriverISLogEvent", "lastIp: " + instance.lastIp);
      
      /* session start event */
      logEventWithInfo("Session Start", null);
      
      /* send unsent session data */
      instance.sendStoredSessions();
    }
    catch (SdkException ex) {
      AppDriverUtil.logException("AppDriverISLogEvent", "startSession failed.", ex);
    }
  }
  
  /**
   * Logs and saves "Session Stop", then sends stored sessions with sessionId cleared. postData
   * therefore neither flags this session's record as incomplete nor keeps its id, so the record is
   * sent as finished and removed after a 200 reply.
   */
  public static void stopSession() {
    if (instance == null) {
      AppDriverUtil.logError("AppDriverISLogEvent", 
          "session is not yet started.");
      
      return;
    }
    
    /* session stop event */
    logEventWithInfo("Session Stop", null);
    
    try {
      // A JSONException while reading any key aborts the sending; the session still ends.
      JSONArray jsonArray = instance.sessionInfo.names();
      
      for (int i = 0; i < jsonArray.length(); i++) { 
        try {
          String name = (String)jsonArray.get(i);
          Object obj = instance.sessionInfo.get(name);
        }
        catch (JSONException ex) {
          throw new SdkException(ex);
        }
      }
    
      // Clearing sessionId here is what lets this session's own stored record be sent and then
      // deleted.
      instance.sessionId = null;
      instance.eventList = null;
      instance.lastIp = null;
      // Cleared so that only ids gathered by this final send are removed.
      instance.sessionIdList.clear();
      instance.sendStoredSessions();
      
      // The next startSession then builds a fresh instance with a new session id.
      instance = null;
    }
    catch (SdkException ex) {
      AppDriverUtil.logException("AppDriverISLogEvent", "stopSession", ex);
      // The session ends even when sending fails.
      instance = null;
    }
  }
  
  
  private SessionManager() {
    
  }

  /**
   * Send stored session data
   */
  private void sendStoredSessions() throws SdkException {
    // Handles at most 10 ids per call: with 14 stored ids the first 10 are read, and with 3 stored
    // ids all 3 are read.
    List storedSessionIds = TrackingSender.loadSessionIdList(context);
    
    int maxNum = 10;
    
    if (storedSessionIds.size() < maxNum) {
      maxNum = storedSessionIds.size();
    }
    
    /* create a list of json data */
    List list = new ArrayList();
    
    // ngCount counts ids with no stored data. If any are found, the list saved drops them and keeps
    // the others, including those past the first 10.
    int ngCount = 0;
    
    List sendList = new ArrayList();
    
    for (int i = 0; i < maxNum; i++) {
      String sessionId = (String)storedSessionIds.get(i);
      
      String data = TrackingSender.loadData(context, sessionId);
      
      // Ids with no stored data are counted and left out of sendList, which makes the saved id
      // list drop them.
      if (data == null) {
        ngCount++;
        
        continue;
      }
      
      // sendList holds every id whose data exists, whether or not it parses.
      sendList.add(sessionId);
      
      try {
        JSONObject jsonData = new JSONObject(data);
        
        /* digest */
        StringBuilder cipher = new StringBuilder();
        // The digest is the SHA-256 hex of "<session_id>,<appKey>", using the id inside the data
        // rather than the list entry.
        String id = jsonData.getString("session_id");
        
        cipher.append(id);
        cipher.append(",");
        cipher.append(this.appKey);
        
        jsonData.put("digest", AppDriverUtil.sha256Hex(cipher.toString()));
        
        /* add list */
        list.add(jsonData);
        
        /* log */
        AppDriverUtil.logInfo("AppDriverISLogEvent", "addSessionItem " + id);
      
        // Ids are collected in send order; postData drops the live session's id.
        sessionIdList.add(id);
      }
      catch (JSONException ex) {
        // A record that doesn't parse is not sent; it is removed with the sent ones.
        AppDriverUtil.logException("AppDriverISLogEvent", "addSessionItem " + sessionId, ex);
        sessionIdList.add(sessionId);
      }
    }
    
    // The id list is rewritten only when some data was missing. With 14 ids where the second has
    // no data, the saved list holds the other 9 of the first 10 plus the last 4.
    if (ngCount > 0) {
      /* add the ids not read */
      sendList.addAll(storedSessionIds.subList(maxNum, storedSessionIds.size()));
      
      TrackingSender.saveSessionIdList(context, sendList);
    }
    
    /* clear id list */
    storedSessionIds.clear();
    
    /* post data */
    postData(list);
  }
  
  /**
   * Posts to the base URL plus "r?" as a UTF-8 form body, with each record as a separate "data"
   * field of the same name.
   */
  private void postData(List list) {
    /* URL */
    StringBuilder url = new StringBuilder(AppDriverUtil.getBaseUrl());
    url.append("r?");
    
    /* List of request parameter */
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    
    /* Create data */
    Iterator itr = list.iterator();
    
    while (itr.hasNext()) {
      JSONObject jsonData = (JSONObject)itr.next();
      
      try {
        String sid = jsonData.getString("session_id");
        
        // Only the live session's record is flagged; after stopSession clears sessionId, none is.
        if (sessionId != null && sessionId.equals(sid)) {
          jsonData.put("is_incompleted", "1");
        }
      }
      catch(JSONException ex) {
        AppDriverUtil.logException("AppDriverISLogEvent", "doInBackground", ex);
      }
      
      /* log */
      AppDriverUtil.logInfo("AppDriverISLogEvent", "send data: " + jsonData.toString());
      
      params.add(new BasicNameValuePair("data", jsonData.toString()));
    }
    
    /* log */
    AppDriverUtil.logInfo("AppDriverISLogEvent", "postData: " + url.toString());

    try {
      HttpParams httpParams = null;
      
      /* Create HttpClient */
      HttpClient httpClient = new DefaultHttpClient();
      
      /* timeout */
      httpParams = httpClient.getParams();
      // Connection and socket timeouts are each 10000 ms, that is 10 seconds.
      HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
      HttpConnectionParams.setSoTimeout(httpParams, 10000);
      
      /* Create HttpPost */
      HttpPost httpPost = new HttpPost(url.toString());
      
      try {
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
      }
      catch (UnsupportedEncodingException ex) {
        throw new SdkException(ex);
      }

      try {
        HttpResponse httpResponse = httpClient.execute(httpPost);

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        
        /* log */
        AppDriverUtil.logInfo("AppDriverISLogEvent", "send status: " + statusCode);
        
        // Only status 200 counts as success; any other code leaves every stored record and id in
        // place.
        if (statusCode == 200) {
          // The response body is passed to saveLastIp together with sessionInfo.
          String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
          
          /* log */
          AppDriverUtil.logInfo("AppDriverISLogEvent", "send data succeed. response: " + body);
          
          /* save last ip */
          TrackingSender.saveLastIp(context, body, sessionInfo);
          
          /* log */
          AppDriverUtil.logInfo("AppDriverISLogEvent", 
              "sidSendList size is " + sessionIdList.size());
        
          /* remove session id */
          if (sessionId != null) {
            // While a session is live, its id is taken off the list so its stored data is not
            // removed.
            sessionIdList.remove(sessionId);
          }
        
          /* remove data */
          TrackingSender.removeSessionIds(context, sessionIdList);
        }
        else {
          // On failure sessionIdList is kept, and nothing is removed.
          AppDriverUtil.logError("AppDriverISLogEvent", "send data failed.");
        }
      }
      catch (ClientProtocolException ex) {
        throw new SdkException(ex);
      }
      catch (IOException ex) {
        throw new SdkException(ex);
      }
    }
    catch (SdkException ex) {
      // Network and encoding failures are only logged.
      AppDriverUtil.logException("AppDriverISLogEvent", "doInBackground", ex);
    }
    
    /* clear list */
    list.clear();
  }
  
  /**
   * Gives the session a new UUID and appends it as one line to "appdriver_session.list". File
   * errors there are only logged, and setup goes on. Then creates the empty event list and the
   * sessionInfo JSON that carries it, with device, app and SDK details.
   */
  private void initSessionInfo() throws SdkException {
    Context context = this.context;
    
    this.sessionId = AppDriverUtil.generateUuid();
    
    /* append session ID to the session list file */
    try {
      // MODE_APPEND keeps ids written by earlier sessions in the file.
      FileOutputStream stream = context.openFileOutput("appdriver_session.list", Context.MODE_APPEND);
      
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
      
      writer.append(String.valueOf(sessionId) + "\n");
      
      // Closing the writer flushes the buffered id into the file.
      writer.close();
      stream.close();
    }
    catch (NullPointerException ex) {
      AppDriverUtil.logException("LogEventFileUtils", "appendSessionId", ex);
    }
    catch (UnsupportedEncodingException ex) {
      AppDriverUtil.logException("LogEventFileUtils", "appendSessionId", ex);
    }
    catch (FileNotFoundException ex) {
      AppDriverUtil.logException("LogEventFileUtils", "appendSessionId", ex);
    }
    catch (IOException ex) {
      AppDriverUtil.logException("LogEventFileUtils", "appendSessionId", ex);
    }
    
    /* init event list */
    this.eventList = new JSONArray();

    /* get device id */
    TelephonyManager phone = (TelephonyManager)context.getSystemService(
                                  Context.TELEPHONY_SERVICE);
    
    String deviceId = phone.getDeviceId();
    
    // A null device id becomes empty before it is hashed into "user".
    deviceId = AppDriverUtil.nullToEmpty(deviceId);
    
    /* create session info */
    sessionInfo = new JSONObject();
    
    try {
      sessionInfo.put("session_id", sessionId);
      // The key stored is "site_id".
      sessionInfo.put("SITE_ID".toLowerCase(Locale.ENGLISH), siteId);
      sessionInfo.put("user", AppDriverUtil.sha256Hex(deviceId));
      sessionInfo.put("model", Build.MODEL);
      sessionInfo.put("system", Build.VERSION.RELEASE);
      // When lastIp is null, JSONObject.put removes the "ip" key instead of storing a value.
      sessionInfo.put("ip", lastIp);
      sessionInfo.put("version", "3.2");
      sessionInfo.put("sdk", "4.0.4");
      sessionInfo.put("app", AppDriverUtil.getAppVersion());
      sessionInfo.put("locale", Locale.getDefault().toString());
      // Stores the eventList reference itself, so later appends to eventList appear in
      // sessionInfo.
      sessionInfo.put("event", eventList);
      
      if (AppDriverUtil.hasBusybox()) {
        // "privileged" is added only when hasBusybox is true and is absent otherwise.
        sessionInfo.put("privileged", "1");
      }
    }
    catch (JSONException ex) {
      // Wrapped so that startSession's catch logs the failure.
      throw new SdkException(ex);
    }
  }
}
