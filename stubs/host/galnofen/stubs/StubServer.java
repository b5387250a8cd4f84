package galnofen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's API server and AppDriver's tracking server, on 127.0.0.1:80 (the hosts
 * file stubs/hosts points their names here). It answers from the app data it holds, loaded from
 * stubs/data/server/&lt;package&gt;.json, and records every request it receives.
 */
public class StubServer {

    public static final String API_PATH = "/api/vendor/commands/";

    private static StubServer running;

    private final HttpServer server;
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
        JSONObject answer = answer(method, app, params, request);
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
            default:
                return null;
        }
    }

    /** The app whose package and API key the Basic credential names, or null. */
    private JSONObject authorizedApp(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String plain = new String(Base64.getUrlDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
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
