package galnofen.android.core;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

/**
 * A Timer that hands each periodic run to the SDK's thread pool, so a slow task never delays the
 * timer thread. cancel() and purge() are Timer's own.
 */
public class TaskScheduler extends Timer {

    private final Executor executor;

    public TaskScheduler(Executor executor) {
        super(true);
        this.executor = executor;
    }

    /**
     * Runs the task on the pool every period until cancelled. With delayFirstRun the first run
     * waits one period, otherwise it starts at once.
     */
    public void scheduleAtFixedRate(final Runnable task, long periodSeconds, boolean delayFirstRun) {
        long period = periodSeconds * 1000L;
        scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                executor.execute(task);
            }
        }, delayFirstRun ? period : 0L, period);
    }
}
