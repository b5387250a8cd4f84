/*
 * Runs Api calls on a thread pool and gives each a Handler so that listener callbacks return to
 * the thread that built the manager. submit attaches the handler and client to the Api before
 * queuing it. getSharedClient waits up to one second for a lock around building a default client.
 */
package galnofen.android.core.api;

import android.os.Handler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.concurrent.ApiThreadPoolExecutor;

import org.apache.http.client.HttpClient;

public class ApiManager {
    private ApiThreadPoolExecutor threadPoolExecutor;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the manager has to be built
     * on a thread that has one.
     */
    private Handler apiHandler = new Handler();
    private HttpClient sharedClient;
    private final Lock apiClientLock = new ReentrantLock();
    private GalnofenContext galnofenContext;

    public ApiManager(ApiThreadPoolExecutor threadPoolExecutor, GalnofenContext ctx) {
        this.threadPoolExecutor = threadPoolExecutor;
        this.threadPoolExecutor.prestartCoreThread();
        this.galnofenContext = ctx;
    }

    public boolean prestartCoreThread() {
        return threadPoolExecutor.prestartCoreThread();
    }

    public void purge() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.purge();
        }
    }

    /**
     * Returns a new Api tied to this manager and its context.
     */
    public Api Api() {
        return new Api().withApiManager(this);
    }

    /*
     * HTTP Client: the client built here is discarded, so this always returns null
     */
    public HttpClient getSharedClient() {
        boolean locked = false;
        try {
            locked = apiClientLock.tryLock(1, TimeUnit.SECONDS);
            Api.getDefaultHttpClient(null, getGalnofenContext().getContext());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (locked) {
                apiClientLock.unlock();
            }
        }

        return null;
    }

    /*
     * Getter Setter
     */
    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    /*
     * Worker
     */
    public void submit(Api api) {
        api.setHandler(apiHandler);
        // Since the client given here is null, Api.getHttpClient falls through and builds a
        // default client on each call.
        api.setHttpClient(getSharedClient());
        threadPoolExecutor.execute(api);
    }

}
