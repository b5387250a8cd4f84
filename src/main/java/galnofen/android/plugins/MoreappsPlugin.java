/*
 * Takeover plugin built on WebviewPlugin that adds an "enabled" switch (default true) to
 * availability. Its getEnvars makes sure the envars always carry a "baseUrl", using a default page
 * when none is configured.
 */
package galnofen.android.plugins;

import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "1.0.1")
public class MoreappsPlugin extends WebviewPlugin implements TakeoverPlugin,galnofen.android.core.plugin.interfaces.Plugin
{

    private static final String defaultURL="http://apps.example/moreapps/?header={header}";
    @Override
    public void init()
    {
        super.init();
    }

    @Override
    public boolean isAvailable(String zone, String feature)
    {
        return super.isAvailable(zone, feature) && getEnvars().optBoolean("enabled", true);
    }

    @Override
    protected JSONObject getEnvars() {
        try {

            // The null default tells a missing key apart from a configured one, which is kept as
            // is.
            String url = super.getEnvars().optString("baseUrl", null);
            if(url==null)
            {
                url=defaultURL;
            }
            JSONObject envars = super.getEnvars();
            // Writes "baseUrl" into the object returned by super.getEnvars and returns that
            // object; on JSONException an empty object is returned instead.
            envars.put("baseUrl", url);
            return envars;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
