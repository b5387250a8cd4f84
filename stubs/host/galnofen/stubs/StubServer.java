// Stand-in for the SDK's API server and AppDriver's tracking server. Not the real servers.
package galnofen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's API server and AppDriver's tracking server, on 127.0.0.1:80 and, over
 * TLS with the key the build makes (javax.net.ssl.trustStore), on 443 (the hosts file
 * stubs/hosts points their names here). It answers from the app data it holds, loaded from
 * stubs/data/server/&lt;package&gt;.json, and records every request it receives. An app's data holds
 * "apiKey", "envars", "messages" and "version"; the server adds what it is sent under "events",
 * "actions" and "referrals", and answers a method with the error held under "errors" for it, if any.
 */
public class StubServer {

    public static final String API_PATH = "/api/vendor/commands/";

    private static StubServer running;

    private final HttpServer server;
    private final HttpsServer tls;
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<String, JSONObject>();
    /** Every API call received, as its JSON body. */
    public final List<JSONObject> calls = new CopyOnWriteArrayList<JSONObject>();
    /** Every tracking request received, as "METHOD uri body". */
    public final List<String> tracking = new CopyOnWriteArrayList<String>();

    private StubServer() throws IOException {
        // Listens where the hosts file points the SDK's server name.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("test-server.example"), 80), 0);
        server.createContext("/", this::handle);
        server.start();
        tls = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("tracking.example"), 443), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tls.createContext("/", this::handle);
        tls.start();
    }

    /** Serves the key in the store the tests' JVM trusts. */
    private static SSLContext sslContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            running = new StubServer();
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.tls.stop(0);
            running = null;
        }
    }

    /** Forgets what was received and reloads the apps' data from their files. */
    public void reset() {
        calls.clear();
        tracking.clear();
        apps.clear();
    }

    /** The app's data as the server holds it; changes to it change the answers. */
    public JSONObject app(String packageName) {
        return apps.computeIfAbsent(packageName, StubServer::load);
    }

    private static JSONObject load(String packageName) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/server/" + packageName + ".json")) {
            return in == null ? new JSONObject() : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** API calls received with the given method. */
    public List<JSONObject> calls(String method) {
        List<JSONObject> found = new CopyOnWriteArrayList<JSONObject>();
        for (JSONObject call : calls) {
            if (method.equals(call.optString("method"))) {
                found.add(call);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals(API_PATH)) {
                api(exchange, new JSONObject(body));
            } else {
                tracking.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                String reply = "POST".equals(exchange.getRequestMethod())
                        ? exchange.getRemoteAddress().getAddress().getHostAddress() : "OK";
                send(exchange, 200, "text/plain", reply);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void api(HttpExchange exchange, JSONObject request) throws Exception {
        calls.add(request);
        String method = request.optString("method");
        JSONObject app = authorizedApp(exchange.getRequestHeaders().getFirst("Authorization"));
        JSONObject reply = new JSONObject().put("method", method)
                .put("header", request.optJSONObject("header") == null ? new JSONObject() : request.optJSONObject("header"));
        if (app == null) {
            reply.put("error", error("UNAUTHORIZED_ACCESS", false));
            send(exchange, 401, "application/json", reply.toString());
            return;
        }
        JSONObject params = request.optJSONObject("params") == null ? new JSONObject() : request.optJSONObject("params");
        // An error the app's data holds for the method ("errors": {method: {type, shouldRetry}}).
        JSONObject errors = app.optJSONObject("errors");
        if (errors != null && errors.optJSONObject(method) != null) {
            reply.put("error", errors.optJSONObject(method));
            send(exchange, 500, "application/json", reply.toString());
            return;
        }
        JSONObject answer;
        synchronized (app) {
            answer = answer(method, app, params, request);
        }
        if (answer == null) {
            reply.put("error", error("UNKNOWN_METHOD", false));
            send(exchange, 400, "application/json", reply.toString());
        } else {
            send(exchange, 200, "application/json", reply.put("params", answer).toString());
        }
    }

    /** The method's answer from what the server holds, or null for a method it doesn't serve. */
    private JSONObject answer(String method, JSONObject app, JSONObject params, JSONObject request) throws JSONException {
        switch (method) {
            case "getEnvars":
                JSONObject envars = app.optJSONObject("envars");
                return envars == null ? null : new JSONObject().put("envars", envars);
            case "readMessages":
                return readMessages(app, params);
            case "checkAppVersion":
                return checkAppVersion(app, request.optJSONObject("header"));
            case "logEvents":
                JSONArray events = params.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    held(app, "events").put(events.get(i));
                }
                return new JSONObject().put("logged", events == null ? 0 : events.length());
            case "reportActions":
                return reportActions(app, params);
            case "setInstallReferrer":
                held(app, "referrals").put(params);
                return new JSONObject().put("success", true);
            default:
                return null;
        }
    }

    /** The held messages of the requested types ("ty" codes), at most limit of them. */
    private static JSONObject readMessages(JSONObject app, JSONObject params) throws JSONException {
        JSONArray held = app.optJSONArray("messages") == null ? new JSONArray() : app.optJSONArray("messages");
        JSONArray types = params.optJSONArray("types") == null ? new JSONArray() : params.optJSONArray("types");
        int limit = params.optInt("limit", held.length());
        JSONArray messages = new JSONArray();
        for (int i = 0; i < held.length() && messages.length() < limit; i++) {
            for (int t = 0; t < types.length(); t++) {
                if (types.optString(t).equals(held.getJSONObject(i).optString("ty"))) {
                    messages.put(held.getJSONObject(i));
                    break;
                }
            }
        }
        return new JSONObject().put("messages", messages);
    }

    /**
     * The held latest version ("version": {ver, critical, appStoreUrl}) when it is newer than the
     * app's version in the request header; otherwise the latest version name, not critical.
     */
    private static JSONObject checkAppVersion(JSONObject app, JSONObject header) throws JSONException {
        JSONObject latest = app.optJSONObject("version");
        if (latest == null) {
            return null;
        }
        String installed = header == null || header.optJSONObject("app") == null ? "" : header.optJSONObject("app").optString("ver");
        if (compareVersions(latest.optString("ver"), installed) > 0) {
            return new JSONObject(latest.toString());
        }
        return new JSONObject().put("ver", latest.optString("ver")).put("critical", false);
    }

    /** Compares dotted version names part by part, numerically where both parts are numbers. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Records each action with an id and an actionId once (by id) under "actions", and answers
     * with the ids and action ids of those it has recorded.
     */
    private static JSONObject reportActions(JSONObject app, JSONObject params) throws JSONException {
        JSONArray sent = params.optJSONArray("actions") == null ? new JSONArray() : params.optJSONArray("actions");
        JSONArray recorded = held(app, "actions");
        JSONArray confirmed = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject action = sent.optJSONObject(i);
            if (action == null || action.optString("id").isEmpty() || action.optString("actionId").isEmpty()) {
                continue;
            }
            boolean known = false;
            for (int j = 0; j < recorded.length(); j++) {
                known |= recorded.getJSONObject(j).optString("id").equals(action.optString("id"));
            }
            if (!known) {
                recorded.put(action);
            }
            confirmed.put(new JSONObject().put("id", action.optString("id")).put("actionId", action.optString("actionId")));
        }
        return new JSONObject().put("actions", confirmed);
    }

    /** The app's array under key, created empty when it holds none. */
    private static JSONArray held(JSONObject app, String key) throws JSONException {
        if (app.optJSONArray(key) == null) {
            app.put(key, new JSONArray());
        }
        return app.getJSONArray(key);
    }

    /** The app whose package and API key the Basic credential names, or null. */
    private JSONObject authorizedApp(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String plain = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = plain.indexOf(':');
        if (colon < 0) {
            return null;
        }
        JSONObject app = app(plain.substring(0, colon));
        return plain.substring(colon + 1).equals(app.optString("apiKey", null)) ? app : null;
    }

    private static JSONObject error(String type, boolean shouldRetry) throws JSONException {
        return new JSONObject().put("type", type).put("shouldRetry", shouldRetry);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
