/*
 * Reuses WebviewPlugin as a takeover and fixes its page by injecting a baseUrl into the envars it
 * reads.
 */
package galnofen.android.plugins;

import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "1.0")
public class CustomersupportPlugin extends WebviewPlugin implements TakeoverPlugin,
        galnofen.android.core.plugin.interfaces.Plugin {

    private static final String defaultURL = "http://www.support.example/inapps/android/support/index.php?header={header}";

    /**
     * Each call writes the fixed defaultURL into the object from super.getEnvars, overriding any
     * configured baseUrl; if put throws, an empty object is returned.
     */
    @Override
    protected JSONObject getEnvars() {
        try {
            String baseUrl = defaultURL;
            JSONObject envars = super.getEnvars();
            envars.put("baseUrl", baseUrl);
            return envars;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
