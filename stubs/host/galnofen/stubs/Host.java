// Stand-in for the host's part of running the SDK's main looper under Robolectric.
package galnofen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: runs what the SDK posted to the paused main looper while
 * its thread pools answer, until a condition holds.
 */
public final class Host {

    private Host() {
    }

    /** Idles the main looper until done holds, for at most ten seconds; answers done. */
    public static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
