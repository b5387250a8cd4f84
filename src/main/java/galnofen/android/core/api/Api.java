/*
 * Builds, sends and retries one command call to a remote server, then reports the outcome to
 * registered listeners. Callers chain the with* setters to fill a lazily created ApiRequest, then
 * call execute, which either runs the call on the current thread or hands it to ApiManager's
 * thread pool. run checks connectivity and authorization, fills in a default header and
 * credential, posts the request, and turns every failure into failCallback. failCallback keeps a
 * short error history and either notifies ApiListeners once and drops them, or asks
 * ApiRetryListeners to act; retry is then fed elapsed time to count down the wait before the next
 * attempt.
 */
package galnofen.android.core.api;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Handler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.security.ApiCredential;
import galnofen.android.core.api.security.HTTPBasicApiCredential;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class Api implements Runnable {

    public static final String AGENT_VERSION = "2.2.1";
    public static final String VERSION = "3";
    /**
     * Connect timeout in milliseconds, applied only when getDefaultHttpClient builds its own
     * parameters.
     */
    public static final int CONN_TIMEOUT = 3000;
    public static final int SOCK_TIMEOUT = 5000;
    /**
     * Starting retry budget; each time retry fires it drops by RETRY_DECREMENT_BY, so with 2 and 1
     * a failing call can go through up to two retry rounds before apiFailed is sent.
     */
    public static final int RETRY_COUNT = 2;
    public static final int RETRY_DECREMENT_BY = 1;
    /**
     * Default length of the wait that retry counts down; it uses the same unit as the interval
     * passed to retry.
     */
    public static final long RETRY_INTERVAL = 3000;
    public static final String DEBUG_SERVER = "http://test-server.example/api/vendor/commands/";
    public static final String PRODUCTION_SERVER = "https://server.example/api/vendor/commands/";
    /**
     * failCallback drops the oldest entry before adding, so the history never grows past three.
     */
    public static final int MAX_ERROR_HISTORY_SIZE = 3;

    public Api() {

    }

    public Api(GalnofenContext ctx) {
        this.galnofenContext = ctx;
    }

    /**
     * Null listeners are only logged, and a listener already present (by equals) is skipped, so
     * each is notified once per event.
     */
    private void addListener(ApiListener listener) {
        if (listener == null) {
            log.d("Listeners cannot be null");
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void addListener(ApiRetryListener listener) {
        if (listener == null) {
            log.e("Listeners cannot be null");
        } else if (!retryListeners.contains(listener)) {
            retryListeners.add(listener);
        }
    }

    public Api withListeners(ApiListener... listeners) {
        for (ApiListener l : listeners)
            addListener(l);
        return this;
    }

    public Api withListeners(ApiRetryListener... listeners) {
        for (ApiRetryListener l : listeners)
            addListener(l);
        return this;
    }

    /**
     * Also takes the manager's context, replacing any context set before; calling withContext
     * afterwards overrides it again.
     */
    public Api withApiManager(ApiManager apiMgr) {
        apiManager = apiMgr;
        galnofenContext = apiMgr.getGalnofenContext();
        return this;
    }

    public Api withContext(GalnofenContext context) {
        this.galnofenContext = context;
        return this;
    }

    public Api withHttpParams(HttpParams params) {
        this.httpParams = params;
        return this;
    }

    public Api withApiUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * This and the other request setters go through getApiRequest, which creates the request on
     * first use.
     */
    public Api withMethod(String method) {
        getApiRequest().setMethod(method);
        return this;
    }

    public Api withParams(String key, Object value) {
        getApiRequest().getParams().addParams(key, value);
        return this;
    }

    /**
     * Entries are merged into the existing params, so a key given twice keeps the later value.
     */
    public Api withParams(Map<String, Object> params) {
        getApiRequest().getParams().addParams(params);
        return this;
    }

    public Api withParams(ApiParams params) {
        getApiRequest().getParams().addParams(params.getParams());
        return this;
    }

    /**
     * Replaces the whole parameter set, discarding anything added by withParams earlier.
     */
    public Api setParams(ApiParams params) {
        getApiRequest().setParams(params);
        return this;
    }

    public Api withHeader(ApiHeader header) {
        getApiRequest().setHeader(header);
        return this;
    }

    public Api withCredential(ApiCredential apiCredential) {
        getApiRequest().setCredential(apiCredential);
        return this;
    }

    /**
     * Swaps the request object, so methods, params, header or credential set before this call are
     * lost.
     */
    public Api setRequest(ApiRequest request) {
        this.apiRequest = request;
        return this;
    }

    public Api withTag(String key, Object obj) {
        objectTags.put(key, obj);
        return this;
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object getTag(String key) {
        return objectTags.containsKey(key) ? objectTags.get(key) : null;
    }

    /**
     * With a decrement of zero, decrementAndGetRetryCount leaves the count unchanged, so retries
     * go on while it stays above zero; run can still stop them by setting the count to zero.
     */
    public Api withInfiniteRetry() {
        this.retryDecrementValue = 0;
        return this;
    }

    /**
     * run also calls this with 0 to stop retrying after an authorization problem or a response
     * that forbids retry.
     */
    public Api withRetryCount(int retryCount) {
        this.retryCount.set(retryCount);
        return this;
    }

    /**
     * Resets the remaining wait so the new interval applies to the very next countdown.
     */
    public Api withRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
        resetRemainingRetryInterval();
        return this;
    }

    /**
     * Defaults to true, so execute needs an ApiManager unless this is set to false.
     */
    public Api usingAsync(boolean async) {
        this.async = async;
        return this;
    }

    /**
     * When a handler is present, every callback is posted to it instead of running on the thread
     * that ran the request.
     */
    void setHandler(Handler handler) {
        this.handler = handler;
    }

    void setApiManager(ApiManager manager) {
        this.apiManager = manager;
    }

    public void setHttpClient(HttpClient client) {
        this.httpClient = client;
    }

    Handler getHandler() {
        return handler;
    }

    public GalnofenContext getGalnofenContext() throws GalnofenException {
        if (galnofenContext == null)
            throw new GalnofenException("Galnofen Context not found");
        return galnofenContext;
    }

    public String getError() {
        return error;
    }

    /**
     * Chosen lazily from the run mode: TEST and DEBUG use the debug server, every other mode the
     * production server. The result is cached, so a later change of run mode has no effect, and
     * withApiUri overrides it entirely.
     */
    public URI getUri() throws GalnofenException {
        if (uri == null) {
            try {
                switch (getGalnofenContext().getRunMode()) {
                    case TEST:
                    case DEBUG:
                        uri = new URI(DEBUG_SERVER);
                        break;
                    default:
                        uri = new URI(PRODUCTION_SERVER);
                        break;
                }
            } catch (URISyntaxException e) {
                throw new GalnofenException(e);
            }
        }
        return uri;
    }

    /**
     * A client given through setHttpClient is used. Otherwise, without a manager, or when the
     * manager has no shared client, each call builds a new default client.
     */
    public HttpClient getHttpClient() throws GalnofenException {
        if (httpClient != null) {
            return httpClient;
        } else if (getApiManager() == null || getApiManager().getSharedClient() == null) {
            return Api.getDefaultHttpClient(httpParams, getGalnofenContext().getContext());
        } else {
            return getApiManager().getSharedClient();
        }
    }

    /**
     * Registers plain http on port 80 and https on 443, with an SSL session cache only when a
     * context is given. Supplied params are used unchanged; otherwise defaults are built: stale
     * checking off, 3000 ms connect and 5000 ms socket timeouts, and an 8192-byte buffer. Each
     * call creates a new connection manager and client.
     */
    public static final HttpClient getDefaultHttpClient(HttpParams params, Context ctx) {

        HttpClient client = null;
        SSLSessionCache sessionCache = (ctx == null) ? null : new SSLSessionCache(ctx);
        // Here SOCK_TIMEOUT serves as the SSL handshake timeout in milliseconds.
        final SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.getHttpSocketFactory(
                Api.SOCK_TIMEOUT, sessionCache);
        SchemeRegistry registry = new SchemeRegistry();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sslSocketFactory, 443));

        if (params != null) {
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(manager, params);

        } else {
            params = new BasicHttpParams();
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            HttpConnectionParams.setConnectionTimeout(params, Api.CONN_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Api.SOCK_TIMEOUT);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(manager, params);
        }

        return client;
    }

    public ApiResponse getApiResponse() {
        return apiResponse;
    }

    public ApiRequest getApiRequest() {
        if (apiRequest == null)
            apiRequest = new ApiRequest();

        return apiRequest;
    }

    public ApiManager getApiManager() throws GalnofenException {
        return apiManager;
    }

    /**
     * Returns this, so the result is read later through getApiResponse or the listeners; in sync
     * mode the callbacks run on the caller's thread unless a handler was set.
     */
    public Api execute() throws GalnofenException {
        if (async) {
            if (getApiManager() == null) {
                throw new GalnofenException("Async http needs api manager!");
            }
            getApiManager().submit(this);
        } else {
            run();
        }
        return this;
    }

    public boolean isOnline() throws GalnofenException {
        return getGalnofenContext().isOnline();
    }

    /**
     * Every failure, including the checks below, reaches failCallback wrapped in a new
     * GalnofenException. Nothing is thrown to the caller.
     */
    @Override
    public void run() {
        try {
            // Being offline is a normal failure, so the retry count is left untouched and the call
            // can be retried.
            if (!isOnline()) {
                throw new GalnofenException("No Internet Connectivity");
            }
            // Zeroing the count first makes failCallback report to listeners at once instead of
            // scheduling a retry.
            if (!getGalnofenContext().isApplicationAuthoirized()) {
                withRetryCount(0);
                throw new GalnofenException("App not Authorized.");
            }

            HttpClient client = getHttpClient();
            ApiRequest apiRequest = getApiRequest();

            // Defaults are filled in only when absent, so a header or credential given by the
            // caller wins.
            if (apiRequest.getHeader() == null) {
                apiRequest.setHeader(new ApiHeader(getGalnofenContext()));
            }

            if (apiRequest.getCredential() == null) {
                apiRequest.setCredential(new HTTPBasicApiCredential(getGalnofenContext()));
            }

            HttpEntityEnclosingRequestBase httpRequest = apiRequest.getApiHttpRequest();

            try {
                httpRequest.setURI(getUri());
                log.v("API REQUEST %s %s \n %s \n %s", httpRequest.getURI(),
                        httpRequest.getMethod(), Arrays.toString(httpRequest.getAllHeaders()),
                        EntityUtils.toString(httpRequest.getEntity()));
                HttpResponse httpResponse = client.execute(httpRequest);

                // Each attempt replaces the previous response, so getApiResponse shows only the
                // latest one.
                apiResponse = new ApiResponse(httpResponse);
                apiResponse.processPayload();

                // The server's own retry flag can end retrying even though the call continues to
                // the checks below.
                if (!apiResponse.shouldRetry()) {
                    withRetryCount(0);
                }

                if (apiResponse.hasError()) {
                    // An unauthorized-access error marks the app deauthorized, so later runs fail
                    // at the authorization check without contacting the server.
                    if (apiResponse.getErrorType().equalsIgnoreCase(Api.ERROR_TYPE_UNAUTHORIZEDACCESS)) {
                        withRetryCount(0);
                        getGalnofenContext().deauthorizeApp();
                    }

                    throw new GalnofenException( String.format("HTTP FAILED method %s status: %s",
                            apiRequest.getMethod(),
                            String.format("HTTP Status Code: %d", apiResponse.getStatusCode())));
                }

                // Only 201, 202, 200, 301 and 302 count as success; any other status, for example
                // 404, becomes a failure.
                switch (apiResponse.getStatusCode()) {
                    case HttpStatus.SC_CREATED:
                    case HttpStatus.SC_ACCEPTED:
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_MOVED_PERMANENTLY:
                    case HttpStatus.SC_MOVED_TEMPORARILY:
                        log.v("API RESPONDED method:%s %s \n %s", apiRequest.getMethod(),
                                httpResponse.getStatusLine(), apiResponse.getParams().toString());
                        successCallback(apiResponse);
                        break;
                    default:
                        log.d("API ERROR %s %s \n", apiRequest.getMethod(), httpResponse.getStatusLine());
                        throw new GalnofenException( String.format("HTTP FAILED method: %s status: %s",
                                apiRequest.getMethod(), httpResponse.getStatusLine()));
                }
            } catch (ClientProtocolException e) {
                throw new GalnofenException(e);
            } catch (IOException e) {
                throw new GalnofenException(e);
            } catch (JSONException e) {
                throw new GalnofenException(e);
            }
        } catch (Exception e) {
            failCallback(new GalnofenException(e));
        }
    }

    /**
     * Unlike the failure path, listeners are kept after success. A listener that throws is logged
     * and does not stop the others.
     */
    public void successCallback(final ApiResponse response) {
        final Api self = this;
        Runnable callback = new Runnable() {
            public void run() {
                for (ApiListener listener : listeners)
                    try {
                        listener.apiSuccess(self);
                    } catch (Exception e) {
                        log.d(e);
                    }
            }
        };
        if (handler != null)
            handler.post(callback);
        else
            callback.run();
    }

    public void failCallback(GalnofenException exception) {

        // keep only the most recent errors
        if (exceptions.size() >= MAX_ERROR_HISTORY_SIZE) {
            exceptions.remove(0);
        }
        // Trace: with three errors stored, the oldest is removed and the new one added, leaving
        // three.
        exceptions.add(exception);

        // When the budget is spent, the error text is stored and each listener is removed as it is
        // notified, then both lists are cleared, so a later run of this Api reaches no one.
        if (!shouldRetry()) {
            final Api self = this;
            error = exception.toString();
            Runnable callback = new Runnable() {
                public void run() {
                    for (Iterator<ApiListener> it = listeners.iterator(); it.hasNext();) {
                        ApiListener listener = it.next();

                        it.remove();
                        try {
                            // Listeners receive the live history list, which later failures of
                            // this Api would keep changing.
                            listener.apiFailed(self, exceptions);
                        } catch (Exception e) {
                            log.d(e);
                        }
                    }
                    removeAllListeners();
                }
            };
            if (handler != null)
                handler.post(callback);
            else
                callback.run();
        } else {
        	// With budget left, listeners are not told of the failure; only retry listeners hear
        	// about it.
        	retryCallback();
        }
    }

    public void retryCallback() {
        if (shouldRetry()) {
            log.d("retry api method %s casuse : %s", getApiRequest().getMethod(),
                    exceptions.toString());
            final Api self = this;
            Runnable callback = new Runnable() {
                public void run() {
                    // Retry listeners are not removed here, so they are asked again on every later
                    // failure.
                    for (ApiRetryListener listener : retryListeners) {
                        listener.doRetry(self);
                    }
                }
            };
            if (handler != null)
                handler.post(callback);
            else
                callback.run();
        }
    }

    public void removeAllListeners() {
        listeners.clear();
        retryListeners.clear();
    }

    private void resetRemainingRetryInterval() {
        remainingRetryInterval.set(retryInterval);
    }

    /**
     * Trace: count 2 with decrement 1 becomes 1; with decrement 0 the count is returned unchanged.
     */
    private int decrementAndGetRetryCount() {
        if (retryDecrementValue > 0) {
            return retryCount.addAndGet(-retryDecrementValue);
        }
        return retryCount.get();
    }

    /**
     * The remaining wait may go below zero; shouldWaitForNextTimerInterval treats any value up to
     * zero as finished.
     */
    private long decrementRemainingRetryInterval(long value) {
        return remainingRetryInterval.addAndGet(-value);
    }

    private boolean shouldRetry() {
        return retryCount.get() > 0;
    }

    private boolean shouldWaitForNextTimerInterval() {
        return remainingRetryInterval.get() <= 0L ? false : true;
    }

    /*
     * Counts down the remaining wait by the elapsed interval; returns true once
     * the wait is over and a retry should be made.
     */
    public boolean retry(long interval) throws GalnofenException {
        // Trace with a 3000 wait: retry(1000) leaves 2000 and returns false; two more calls reach
        // 0, so the count drops from 2 to 1, the wait resets to 3000 and true is returned.
        decrementRemainingRetryInterval(interval);
        if (shouldRetry()) {
            if (!shouldWaitForNextTimerInterval()) {
                decrementAndGetRetryCount();
                resetRemainingRetryInterval();
                log.d("API RETRY method: %s retryCount:%d", getApiRequest().getMethod(),
                        retryCount.get());
                return true;
            } else {
                log.d("API DELAYED method: %s interval:%d", getApiRequest().getMethod(),
                        remainingRetryInterval.get());
            }
        } else {
            // Reached when the count is already zero, for example after an unauthorized response.
            throw new GalnofenException( "Api retry exhausted");
        }
        return false;
    }

    /**
     * Command names for withMethod; run logs the chosen one with each request and response.
     */
    public class Method {
        public static final String GET_ENVARS = "getEnvars";
        public static final String CHECK_VERSION = "checkAppVersion";
        public static final String READ_MESSAGES = "readMessages";
        public static final String ANALYTICS = "logEvents";
        public static final String SET_INSTALL_REFERRER = "setInstallReferrer";
        public static final String REPORT_ACTIONS = "reportActions";
        public static final String IAP_BEGIN_TX = "iapBeginTx";
        public static final String IAP_END_TX = "iapEndTx";
        public static final String IAP_ACK_END_TX = "iapAckEndTx";
    }

    static final String KEY_METHOD = "method";
    static final String KEY_API_VERSION = "api";
    static final String KEY_PARAMS = "params";
    static final String KEY_HEADER = "header";
    static final String KEY_ERROR = "error";
    static final String KEY_ERROR_TYPE = "type";
    static final String KEY_ERROR_SUBTYPE = "subType";
    static final String KEY_ERROR_EXTRA= "extraInfo";
    static final String KEY_ERROR_SHOULDRETRY = "shouldRetry";

    /**
     * Compared case-insensitively in run against the response's error type.
     */
    static final String ERROR_TYPE_UNAUTHORIZEDACCESS = "UNAUTHORIZED_ACCESS"; 

    private ApiRequest apiRequest;
    private ApiResponse apiResponse;
    private ArrayList<ApiListener> listeners = new ArrayList<ApiListener>();
    private ArrayList<ApiRetryListener> retryListeners = new ArrayList<ApiRetryListener>();
    private HashMap<String, Object> objectTags = new HashMap<String, Object>();
    private GalnofenContext galnofenContext;
    private HttpClient httpClient;
    private HttpParams httpParams;
    private ApiManager apiManager;
    private Handler handler;
    private URI uri;
    /**
     * Stays empty until the retry budget is spent and failCallback stores the last error text.
     */
    private String error = "";
    private boolean async = true;
    /**
     * Atomic because run on a pool thread and retry from the caller can both change it.
     */
    private AtomicInteger retryCount = new AtomicInteger(Api.RETRY_COUNT);
    private int retryDecrementValue = Api.RETRY_DECREMENT_BY;
    private long retryInterval = Api.RETRY_INTERVAL;
    /**
     * Counted down by retry and reset to retryInterval after each fired retry or a new interval.
     */
    private AtomicLong remainingRetryInterval = new AtomicLong(Api.RETRY_INTERVAL);
    private ArrayList<GalnofenException> exceptions = new ArrayList<GalnofenException>(
            MAX_ERROR_HISTORY_SIZE);
    private static Logger log = new Logger(Api.class);

}
