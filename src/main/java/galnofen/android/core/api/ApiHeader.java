/*
 * Builds the header JSON sent with requests, describing the app, device, user id and agent, merged
 * with extra parameters from the environment. The header string and the extra parameters sit in
 * static AtomicReferences, so every ApiHeader in the process shares them. The first get builds and
 * caches the string, and later calls return it until set or cache replaces it. The constructor
 * that takes a GalnofenContext fills the shared extra parameters once and adds the openUdid under
 * user.
 */
package galnofen.android.core.api;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHeader {
    private GalnofenContext context;
    private static AtomicReference<String> apiHeaderCahce = new AtomicReference<String>();
    private static AtomicReference<JSONObject> extraApiHeaderParams = new AtomicReference<JSONObject>();
    private static final Logger log = new Logger(ApiHeader.class);

    /**
     * These constructors overwrite the shared cached header for all instances and leave context
     * null, so toMap on such an instance returns an empty map.
     */
    protected ApiHeader(JSONObject jsonObject) {
        set(jsonObject);
    }

    protected ApiHeader(String jsonString) {
        set(jsonString);
    }

    public ApiHeader(GalnofenContext env) {
        context = env;
        /*
         * parse extraApiParams from environment
         */
        if (extraApiHeaderParams.get() == null && env.getExtraApiParams() != null) {
            try {
                String jsonString = env.getExtraApiParams();
                extraApiHeaderParams.set(new JSONObject(jsonString));
            } catch (JSONException e) {
                log.d(e);
            }
        }
        if (extraApiHeaderParams.get() == null) {
            extraApiHeaderParams.set(new JSONObject());
        }

        // Written into the shared object on every construction, but a header already cached will
        // not show the change until the cache is reset.
        String openudid = env.getDeviceId().getOpenUdid();
        if (openudid != null) {
            JSONObject json = extraApiHeaderParams.get();
            JSONObject openudidjson = new JSONObject();
            try {
                openudidjson.putOpt("openUdid", openudid);
                json.put("user", openudidjson);
            } catch (JSONException e) {
                log.e(e);
            }
        }

    }

    public void cache(String jsonString) {
        apiHeaderCahce.set(jsonString);
    }

    /**
     * Returns an empty map when there is no context; otherwise it holds app, device, user and
     * agent sections.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        if (context != null) {
            map.put("app", new HashMap<String, Object>() {
                {
                    put("packageName", context.getPackageName());
                    put("ver", context.getPackageVersionName());
                    put("verCode", context.getPackageVersionCode());
                }
            });

            map.put("device", new HashMap<String, Object>() {
                {
                    put("manuf", context.getDeviceManufacturer());
                    put("model", context.getDeviceModel());
                    put("product", context.getProduct());
                    put("osName", context.getOSCodename());
                    put("osVer", context.getOSRelease());
                    put("screenSize", context.getDeviceScreenSize());
                    put("build", new HashMap<String, Object>() {
                        {
                            put("id", context.getBuildId());
                            byte[] fingerPrint = null;
                            // The fingerprint is Base64 encoded with the URL-safe alphabet and no
                            // line breaks; when the platform class is missing, the fallback
                            // encoder is used instead.
                            try {
                                fingerPrint = Base64.encode(context.getFingerprint().getBytes(),
                                        Base64.NO_WRAP | Base64.URL_SAFE);
                            } catch (NoClassDefFoundError e) {
                                fingerPrint = util.Base64.encodeToByte(context.getFingerprint()
                                        .getBytes(), false);
                            }
                            put("fingerprint", new String(fingerPrint));
                        }
                    });

                }
            });

            // The extra parameters may also carry a user entry, which mergeWithExtra combines with
            // this one.
            map.put("user", context.getDeviceId().getJson());
            map.put("agent", new HashMap<String, Object>() {
                {
                    put("name", "galnofen");
                    put("platform", "android");
                    put("ver", Api.AGENT_VERSION);
                }
            });
        }

        return map;
    }

    public JSONObject toJson() throws JSONException {
        return JsonHelper.getJSON(toMap());
    }

    /**
     * Nests the cached header string under "header" in a freshly built JSON copy.
     */
    public JSONObject toJsonWithHeader() throws JSONException, GalnofenException {
        JSONObject json = toJson();
        json.put("header", get());
        return json;
    }

    /*
     * getter and setter
     */

    public String get() throws GalnofenException {
        if (apiHeaderCahce.get() == null) {
            try {
                set(mergeWithExtra(toJson()));
            } catch (JSONException e) {
                throw new GalnofenException(e);
            }
        }
        return apiHeaderCahce.get();
    }

    /**
     * Merges in place, so the object passed in is the one returned; with no extra entries it comes
     * back unchanged.
     */
    private JSONObject mergeWithExtra(JSONObject json) {
        JSONObject extraParams = extraApiHeaderParams.get();
        if (extraParams != null && extraParams.length() > 0) {
            JsonHelper.mergeJSONObject(json, extraParams);
            return json;
        }

        return json;
    }

    public void set(JSONObject jsonObject) {
        set(jsonObject.toString());
    }

    public void set(String jsonString) {
        apiHeaderCahce.set(jsonString);
    }

}
