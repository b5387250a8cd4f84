// Stand-in for the w3i offer wall SDK's publisher: keeps the user's balance (read from
// /stubs/w3i_balance.json when it is made) and records shows and sessions. Not the real SDK.
package com.w3i.offerwall;

import android.app.Activity;
import android.content.Context;

import com.w3i.offerwall.business.Balance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class W3iPublisher {
    public static boolean loggingEnabled;

    public static int offerWallShows;

    public static int featuredOfferShows;

    public static int sessionsCreated;

    public static int sessionsEnded;

    /** The balance left, read from the data file when the publisher is made. */
    private List<Balance> balance;

    public W3iPublisher(Context context, ApplicationInputs inputs) {
        balance = readBalance(inputs.getAppId());
    }

    public void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    /** Hands the balance to the listener, then clears it. */
    public void redeemCurrency(Activity activity, W3iCurrencyListener listener) {
        List<Balance> redeemed = balance;
        balance = new ArrayList<Balance>();
        listener.onRedeem(redeemed);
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

    /** Reads the app id's entry, or "default", from the data file; empty when it can't be read. */
    private static List<Balance> readBalance(int appId) {
        List<Balance> result = new ArrayList<Balance>();
        try (InputStream in = W3iPublisher.class.getResourceAsStream("/stubs/w3i_balance.json")) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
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
