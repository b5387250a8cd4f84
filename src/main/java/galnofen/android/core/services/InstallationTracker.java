/*
 * Reports a saved install referral once and keeps retrying until it is sent. saveReferral stores
 * the referral intent as a URI with state "pending", and schedule starts a timer whose ticks call
 * send. send hands the rebuilt intent to each InstallReferralPlugin, then posts its String extras
 * through the "setInstallReferrer" API call. State lives in a plain-text Store under this class's
 * simple name, so it survives restarts. The static trying flag blocks a second send and further
 * saves while a call is out, and apiSuccess marks the state "done", after which nothing more is
 * sent.
 */
package galnofen.android.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;

public class InstallationTracker implements ApiListener
{
    private static final Logger log = new Logger(InstallationTracker.class);

    private static final String KEY_INTENT = "intent";
    private static final String KEY_INSTALLED = "installed";
    /**
     * Static, so every tracker instance sees the same in-flight state; it is set after execute and
     * cleared by either API callback.
     */
    private static final AtomicBoolean trying = new AtomicBoolean(false);

    /**
     * Replaced on each send, so the state is read again from the files rather than taken from the
     * instance built in the constructor.
     */
    private AtomicReference<Store> store = new AtomicReference<Store>();
    /**
     * Null when no timer runs; schedule creates one only while this is null, and invalidateTimer
     * cancels it and sets it back to null.
     */
    private AtomicReference<Timer> timer = new AtomicReference<Timer>();

    private static final int period = 15000; // timer period in ms

    public InstallationTracker(final Context context) throws GalnofenException
    {
        // The PLAIN policy never reads the configuration, so null can be passed here.
        store.set(new Store(context, null, Store.ENCRYPTION_POLICY_PLAIN));
    }

    private void send(final GalnofenServices services, PluginManager pluginManager) throws GalnofenException {
    	// Building a new Store loads the files again, so a save written through another tracker
    	// instance is seen on this tick.
    	store.set(new Store(pluginManager.getPluginContext().getGalnofenContext().getContext(), null, Store.ENCRYPTION_POLICY_PLAIN));
    	// Nothing left to report (no state, state "done", or no readable intent): stop ticking.
    	if(!shouldReportServer() && timer.get() != null)
            invalidateTimer();
    	if (shouldReportServer() && hasReferral()) {
            // A call is already out with unlimited retry; wait for its callback instead of sending
            // a second one.
            if(trying.get())
                return;

            try {
                final Intent intent = getInstallRefererIntent();
                try
                {
                    Class<InstallReferralPlugin> clz = InstallReferralPlugin.class;
                    List<InstallReferralPlugin> plugins = pluginManager.getPlugins(clz);
                    // Each plugin gets its own try, so one failing plugin stops neither the others
                    // nor the API call below.
                    for (InstallReferralPlugin plugin : plugins)
                    {
                        try
                        {
                            log.i("Installation tracking sending to plugin = %s", plugin.getName());
                            plugin.onInstall(pluginManager.getPluginContext().getGalnofenContext().getContext(), intent);
                        }
                        catch (Exception e)
                        {
                            log.d(e);
                        }
                    }
                }
                catch (Exception e)
                {
                    log.d(e.getMessage());
                }

                try {
                    final Api api = services.getApiManager()
                        .Api()
                        .withMethod("setInstallReferrer")
                        .withListeners(this);
                    // Only String extras become params, because getString gives null for other
                    // value types. An intent without extras sends the call with no params.
                    Bundle referral = intent.getExtras() == null ? new Bundle() : intent.getExtras();
                    for (String key : referral.keySet()) {
                        String value = null;
                        if (referral.containsKey(key))
                            value = referral.getString(key);
                        if (value != null)
                            api.withParams(key, value);
                    }
                    api.withRetryInterval(20000L);
                    api.withInfiniteRetry();
                    api.execute();

                    // Set only after execute returns. If building or executing threw, trying stays
                    // false and the timer keeps ticking, so the next tick tries again.
                    trying.set(true);
                    // Once a call is out, the API's own retry every 20 s replaces the timer.
                    invalidateTimer();
                    log.i("Sending Install Referral");
                }
                catch(Exception e) {
                    log.w(e);
                }
            }
            catch(Throwable e)
            {
                log.w(e.toString());
            }
        }
    }

    private void save(String key, String value)
    {
        store.get().save(key, value, this);
    }

    private String get(String key)
    {
        String result = null;
        try
        {
            result = (String)store.get().get(key, this);
        }
        catch (GalnofenException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Ignored while a call is in flight, so the intent being sent is not replaced. Saving after
     * "done" sets the state back to "pending", so the new referral is reported too.
     */
    public void saveReferral(Intent intent)
    {
        if (!trying.get())
        {
            save(KEY_INSTALLED, "pending");
            save(KEY_INTENT, intent.toURI());
        }
    }

    /**
     * Rebuilds the intent from the URI saved by saveReferral; throws when none was saved, and
     * URISyntaxException when the URI is malformed.
     */
    private Intent getInstallRefererIntent() throws URISyntaxException, GalnofenException {
        String intentUri = get(KEY_INTENT);
        if(intentUri == null) throw new GalnofenException("Installation tracking intent error");
        return Intent.getIntent(intentUri);
    }

    private boolean hasReferral()
    {
        return get(KEY_INTENT) != null;
    }

    /**
     * True only when a state other than "done" is stored and the stored intent parses: "pending"
     * with a valid URI gives true, and "done" gives false whatever the intent.
     */
    private boolean shouldReportServer()
    {
        String installed = get(KEY_INSTALLED);

        Intent intent = null;
        try
        {
            intent = getInstallRefererIntent();
        }
        catch (Exception e) { }

        return (installed != null
                    && !installed.equals("done")
                    && intent != null
                );
    }

    @Override
    public void apiSuccess(Api api)
    {
        log.i("Installation tracking sent. %s", api.getApiResponse().getParams().toString());
        // Persisting "done" makes every later shouldReportServer false, so later ticks only cancel
        // the timer.
        save(KEY_INSTALLED, "done");
        trying.set(false);
        invalidateTimer();
    }

    @Override
    public void apiFailed(Api api, List<GalnofenException> exception)
    {
        // Only the flag is cleared. The timer was cancelled when the call went out, so nothing
        // resends until schedule is called again.
        trying.set(false);
    }

    /**
     * Does nothing if a timer already runs. The first tick comes after 1 ms, then one every 15 s
     * on the timer's own thread.
     */
    public void schedule(final GalnofenServices services, final PluginManager pluginManager) {
        if (timer.get() == null) {
            Timer newTimer = new Timer("installReferral");
            timer.set(newTimer);
            final InstallationTracker self = this;
            newTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        synchronized(this) {
                            try {
                                self.send(services, pluginManager);
                            } catch (GalnofenException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                1,
                period);
        }
    }

    /**
     * Also called from inside a running tick; that tick finishes and no further ticks run.
     */
    public void invalidateTimer() {
        if (timer.get() != null) {
            timer.get().cancel();
            timer.set(null);
        }
    }
}
