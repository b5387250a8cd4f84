package galnofen.android;

import galnofen.android.core.Galnofen;
import galnofen.example.ExampleActivity;
import galnofen.stubs.Host;
import galnofen.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example app as the start does: the stand-in server, then ExampleActivity, which
 * boots the SDK; waits for the boot's envars refresh. Purges the SDK after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected static final String PACKAGE = "galnofen.example";

    protected StubServer server;
    protected ActivityController<ExampleActivity> controller;
    protected ExampleActivity activity;

    @Before
    public void launch() throws Exception {
        server = StubServer.start();
        server.reset();
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        Host.await(() -> Galnofen.isReady() && ServerEnvars.taken(server));
    }

    @After
    public void purge() {
        Galnofen.purgeInstance();
    }
}
