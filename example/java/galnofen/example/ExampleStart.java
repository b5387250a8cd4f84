package galnofen.example;

import galnofen.android.core.Galnofen;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.stubs.Host;
import galnofen.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the example app in Robolectric with the stand-in server. It launches ExampleActivity,
 * lets the envars refresh from the server and prints what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Host.await polls this condition, and refreshed stays false if it never holds; the test
        // still goes on to print. The envars count as matching when their JSON texts are equal.
        boolean refreshed = Host.await(() -> Galnofen.isReady()
                && server.app("galnofen.example").optJSONObject("envars").toString()
                        .equals(Galnofen.INSTANCE.getEnvars().getEnvars().toString()));

        System.out.println("booted: " + Galnofen.isReady());
        if (Galnofen.isReady()) {
            StringBuilder plugins = new StringBuilder();
            for (Plugin plugin : Galnofen.INSTANCE.getPluginManager().getAllActivePlugin()) {
                plugins.append(' ').append(plugin.getName());
            }
            System.out.println("plugins loaded:" + plugins);
            System.out.println("envars refreshed from the server: " + refreshed);
            System.out.println("envars: " + Galnofen.INSTANCE.getEnvars().getEnvars().toString(2));
        }
        Galnofen.purgeInstance();
        StubServer.stop();
    }
}
