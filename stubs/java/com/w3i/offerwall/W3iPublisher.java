// Stand-in for the w3i offer wall SDK's publisher: keeps the user's balance (read from
// /stubs/w3i_balance.json) and records shows and sessions. Not the real SDK.
package com.w3i.offerwall;

import android.app.Activity;
import android.content.Context;

import com.w3i.offerwall.business.Balance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class W3iPublisher {
    /** Balance left per app id; an app id is absent until its balance is first read. */
    private static final Map<Integer, List<Balance>> balances = new HashMap<Integer, List<Balance>>();

    public static boolean loggingEnabled;

    public static int offerWallShows;

    public static int featuredOfferShows;

    public static int sessionsCreated;

    public static int sessionsEnded;

    private final ApplicationInputs inputs;

    public W3iPublisher(Context context, ApplicationInputs inputs) {
        this.inputs = inputs;
    }

    public void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    /** Hands the balance to the listener, then clears it. */
    public void redeemCurrency(Activity activity, W3iCurrencyListener listener) {
        List<Balance> balance;
        synchronized (balances) {
            balance = balances.get(inputs.getAppId());
            if (balance == null) {
                balance = readBalance(inputs.getAppId());
            }
            balances.put(inputs.getAppId(), new ArrayList<Balance>());
        }
        listener.onRedeem(balance);
    }

    public void showFeaturedOffer(Activity activity) {
        featuredOfferShows++;
    }

    public void showOfferWall() {
        offerWallShows++;
    }

    public void createSession() {
        sessionsCreated++;
    }

    public void endSession() {
        sessionsEnded++;
    }

    /** Reads the app id's entry, or "default", from the data file. */
    private static List<Balance> readBalance(int appId) {
        List<Balance> result = new ArrayList<Balance>();
        try {
            InputStream in = W3iPublisher.class.getResourceAsStream("/stubs/w3i_balance.json");
            if (in == null) {
                return result;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            JSONArray list = json.optJSONArray(String.valueOf(appId));
            if (list == null) {
                list = json.optJSONArray("default");
            }
            for (int i = 0; list != null && i < list.length(); i++) {
                result.add(new Balance(list.getJSONObject(i).getString("amount")));
            }
        } catch (Exception e) {
            result.clear();
        }
        return result;
    }
}
