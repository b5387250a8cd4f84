/*
 * Builds a W3iPublisher from the plugin envars and uses it to turn redeemed W3i balances into
 * credits messages and to show featured offers or the offer wall as takeovers. init must run
 * first, since checkMessages and loadTakeover call the publisher directly. onCreate and onResume
 * record the current activity, which checkMessages needs before it will redeem anything.
 * loadTakeover remembers each listener whose takeover it shows, and the next onResume reports the
 * dismissal to all of them and forgets them.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.w3i.advertiser.ReferralReceiver;
import com.w3i.offerwall.ApplicationInputs;
import com.w3i.offerwall.W3iCurrencyListener;
import com.w3i.offerwall.W3iPublisher;
import com.w3i.offerwall.business.Balance;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.CreditsMessage;
import galnofen.android.core.messages.Message;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;
import galnofen.android.util.WindowsInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin for w3i Integration: support: 1. Messages 2. takeover
 * 
 */

@Plugin(preload = true, version = "1.1")
public class W3iPlugin extends BasePlugin implements TakeoverPlugin, MessagesPlugin,
        InstallReferralPlugin, galnofen.android.core.plugin.interfaces.Plugin {

    /**
     * Created once in init and otherwise null; isAvailable reports false while null, and onCreate
     * and onDestroy skip the session calls.
     */
    private W3iPublisher w3iInstance;

    private WindowsInterceptor windowsInterceptor = new WindowsInterceptor();

    /**
     * Set from the "ignoreMessage" envar while the publisher is built; when true, checkMessages
     * always answers onMessagesFailed.
     */
    private boolean ignoreMessage = false;

    /**
     * The latest activity given to onCreate or onResume; currency is redeemed against it, so it
     * must be set and not finishing.
     */
    private Activity activity;

    private static final Logger log = new Logger(W3iPlugin.class);

    /**
     * Listeners whose takeover was actually shown, kept until the next onResume reports their
     * dismissal.
     */
    private ArrayList<TakeoverListener> takeoverListeners = new ArrayList<TakeoverListener>();

    @Override
    public void init() {
        // getW3iPublisher throws a RuntimeException when a required envar is missing, so a bad
        // configuration fails init instead of leaving a half-built publisher.
        w3iInstance = getW3iPublisher();
    }

    /**
     * parse and generate w3i publisher object
     */
    private W3iPublisher getW3iPublisher() {

        // Reading this flag here means it is refreshed only when init runs.
        this.ignoreMessage = getEnvars().optBoolean("ignoreMessage", false);
        ApplicationInputs inputs = new ApplicationInputs();

        // An appId of 0 and a null from optString both mean the key is missing; for example
        // {"appId":12,"publisherId":"p"} with no "offerwallName" ends in the exception below.
        int appId = getEnvars().optInt("appId", 0);
        String publisherId = getEnvars().optString("publisherId", null);
        String applicationName = getEnvars().optString("offerwallName", null);
        String packageName = getGalnofenContext().getPackageName();

        if (appId == 0 || publisherId == null || publisherId == null || applicationName == null
                || packageName == null) {
            throw new RuntimeException("W3iPlugin Json Parse Error");
        }

        inputs.setAppId(appId);
        inputs.setPublisherUserId(publisherId);
        inputs.setApplicationName(applicationName);
        inputs.setPackageName(packageName);

        W3iPublisher w3iPublisher = new W3iPublisher(getGalnofenContext().getContext(), inputs);
        // The "debug" envar switches the library's logging, off by default.
        w3iPublisher.enableLogging(getEnvars().optBoolean("debug", false));
        return w3iPublisher;
    }

    /**
     * implementation of the MessagesPlugin checkMessages interface.
     */
    @Override
    public void checkMessages(final MessagesListener messagesListener, MessageType... type) {
        if (!ignoreMessage && activity != null && !activity.isFinishing()) {
            boolean creditsTypeFound = false;
            // With no types passed, or none of them Credits, the listener gets an empty list at
            // once instead of a redeem call.
            for (MessageType msgType : type) {
                if (msgType == MessageType.Credits) {
                    creditsTypeFound = true;
                    break;
                }
            }
            if (creditsTypeFound) {
                // Redeeming is asynchronous: the listener is answered from the callback with one
                // message per balance, built with an empty receipt id.
                w3iInstance.redeemCurrency(activity, new W3iCurrencyListener() {
                    public void onRedeem(List<Balance> currency) {
                        messagesListener
                                .onMessagesReceived(W3iPlugin.this.buildW3iPointsMessages("",
                                        currency));
                        log.d("w3i message received.");
                    }
                });
                log.d("w3i message requested.");
            } else {
                messagesListener.onMessagesReceived(new ArrayList<Message>());
            }
        } else {
            // Reached when messages are ignored or there is no live activity.
            messagesListener.onMessagesFailed(new GalnofenException("[W3iPlugin]Messages ignored"));
        }
    }

    @Override
    public boolean isAvailable(String zone, String type) {
        return getGalnofenContext().isOnline() && w3iInstance != null;
    }

    @Override
    public void loadTakeover(String zone, String type, final TakeoverListener takeoverListener,
            Activity activity) {
        // Loading is reported finished before shouldShowTakeover is asked, so a declined takeover
        // still gets this call.
        takeoverListener.didFinishedLoadingTakeover();
        // The type must be non-null; "featured" shows the featured offer on the given activity,
        // and any other value opens the offer wall.
        if (type.equals("featured")) {
            if (takeoverListener.shouldShowTakeover()) {
                w3iInstance.showFeaturedOffer(activity);
                // Only shown takeovers are tracked, so only they get onDismissTakeover on the next
                // resume.
                takeoverListeners.add(takeoverListener);
            }
        } else {
            if (takeoverListener.shouldShowTakeover()) {
                w3iInstance.showOfferWall();
                takeoverListeners.add(takeoverListener);
            }
        }

    }

    @Override
    public void loadTakeover(String zone, final TakeoverListener takeoverListener,
            Activity activity) {
        // The type-less form always opens the offer wall.
        loadTakeover(zone, "offerwall", takeoverListener, activity);
    }

    /**
     * Build messages directly from w3i plugin
     * 
     * @param recieptId
     * @param balances
     * @return one credits message per balance
     */
    private List<Message> buildW3iPointsMessages(final String recieptId, List<Balance> balances) {
        ArrayList<Message> msgs = new ArrayList<Message>();

        // Every message built here gets these same expiry and creation values.
        long expTs = 100, creatTs = 200;

        if (balances != null) {
            for (int i = 0; i < balances.size(); i++) {
                // The balance amount goes through Integer.parseInt, so a non-numeric amount throws
                // out of the redeem callback; the JSON payload holds only the receipt id.
                Message msg = new CreditsMessage(W3iPlugin.class.getName(), "W3iBalance",
                        new JSONObject() {
                            {
                                try {
                                    this.put("recieptId", recieptId);
                                } catch (JSONException e) {
                                    W3iPlugin.log.d("error inputing receiptId", e);
                                }
                            }
                        }, Integer.parseInt(balances.get(i).getAmount()), "W3iBalance", expTs,
                        creatTs);
                msgs.add(msg);
            }
        }

        return msgs;
    }

    /**
     * implementation of application life cycle methods
     */
    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        if (w3iInstance != null) {
            // A session is opened only when init managed to build the publisher.
            w3iInstance.createSession();
        }
        this.activity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        this.activity = activity;
        super.onResume(activity);
        // Any resume after a takeover was shown counts as its dismissal; clearing the list
        // afterwards makes each listener hear it once.
        if(takeoverListeners.size()!=0){
            log.d("[ dismiss detection ] should dismiss");
            for(int i =0;i<takeoverListeners.size(); i++){
                takeoverListeners.get(i).onDismissTakeover();
            }
            takeoverListeners.clear();
        }else{
            log.d("[ dismiss detection ] no takeoverlistener");
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        // Ends the session opened in onCreate, skipped when no publisher exists.
        if (w3iInstance != null)
            w3iInstance.endSession();
        super.onDestroy(activity);
    }

    @Override
    public void onInstall(Context context, Intent intent) {
        // Install referral intents are handed as they are to the library's ReferralReceiver.
        new ReferralReceiver().onReceive(context, intent);
    }
}
