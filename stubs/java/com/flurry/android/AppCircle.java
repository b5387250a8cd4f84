// Stand-in for the Flurry SDK's AppCircle: offers from /stubs/flurry_offers.json, and records
// of the user cookies and accepted offers. Not the real SDK.
package com.flurry.android;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCircle {
    public final Map<String, String> userCookies = new HashMap<String, String>();
    public final List<Long> acceptedOfferIds = new ArrayList<Long>();
    private List<Offer> offers;

    AppCircle() {
    }

    /**
     * Empty until FlurryAgent.enableAppCircle has been called.
     */
    public List<Offer> getAllOffers() {
        if (!FlurryAgent.appCircleEnabled) {
            return new ArrayList<Offer>();
        }
        if (offers == null) {
            offers = loadOffers();
        }
        return new ArrayList<Offer>(offers);
    }

    public void acceptOffer(Context context, long offerId) {
        acceptedOfferIds.add(offerId);
    }

    public void addUserCookie(String key, String value) {
        userCookies.put(key, value);
    }

    /**
     * Offers are read from a JSON resource bundled with the stub and cached after the first read,
     * while Flurry's SDK gets them from its servers; a missing or malformed file throws
     * IllegalStateException.
     */
    private static List<Offer> loadOffers() {
        List<Offer> list = new ArrayList<Offer>();
        try (InputStream in = AppCircle.class.getResourceAsStream("/stubs/flurry_offers.json")) {
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("offers");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new Offer(o.getLong("id"), o.getString("name"), o.getString("description"),
                        o.getInt("price"), o.getString("url"),
                        new AdImage(Base64.getDecoder().decode(o.getString("image")))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /stubs/flurry_offers.json", e);
        }
        return list;
    }
}
