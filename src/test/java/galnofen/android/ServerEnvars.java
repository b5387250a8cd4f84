package galnofen.android;

import static org.junit.Assert.assertTrue;

import galnofen.android.core.Galnofen;
import galnofen.stubs.Host;
import galnofen.stubs.StubServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envars the stand-in server holds for the example app, and the SDK's refresh from them.
 */
final class ServerEnvars {

    private ServerEnvars() {
    }

    /**
     * The plugins' envars (galnofen.plugins) as the server holds them; changes here change its
     * answers.
     */
    static JSONObject plugins(StubServer server) throws JSONException {
        return server.app(SdkTestCase.PACKAGE).getJSONObject("envars").getJSONObject("galnofen")
                .getJSONObject("plugins");
    }

    /** Has the SDK take the server's envars now, as its periodic update does. */
    static void refresh(StubServer server) throws Exception {
        Galnofen.INSTANCE.getEnvars().update();
        assertTrue(Host.await(() -> taken(server)));
    }

    /** Whether the SDK holds the envars the server holds. */
    static boolean taken(StubServer server) {
        return Galnofen.INSTANCE.getEnvars().getEnvars().toString()
                .equals(server.app(SdkTestCase.PACKAGE).optJSONObject("envars").toString());
    }
}
