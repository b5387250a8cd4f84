/*
 * A webview plugin that reports itself available for every zone and type and rewrites its settings
 * before use. getEnvars returns a copy of the inherited envars in which baseUrl, or a built-in
 * format when baseUrl is absent, has its %s filled with the appId value. For example, baseUrl
 * "a%s" with appId "42" gives "a42".
 */
package galnofen.android.plugins;

import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "1.0")
public class AarkiPlugin extends WebviewPlugin implements TakeoverPlugin, EnvarsListener, galnofen.android.core.plugin.interfaces.Plugin {
	
	private static final String defaultURL = "http://ar.aarki.net/garden?src=%s&device_id={androidId}&user_id={installId}";
	
	private static final String KEY_APPID = "appId";
	
	public AarkiPlugin() {
		super();
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public boolean isAvailable(String zone, String type) {
		return true;
	}

	public void onEnvarsChange() {
	}

	@Override
	protected JSONObject getEnvars() {
		try {
			String url = super.getEnvars().optString("baseUrl", null);
			if(url == null) {
				url = defaultURL;
			}
			// Copying by the full list of key names builds a separate object, so putting the new
			// baseUrl leaves the inherited envars unchanged.
			JSONObject envars = super.getEnvars();
			// names() returns null for an object with no keys, so an empty array stands in and the
			// copy is then empty apart from baseUrl.
			JSONArray namesArr = envars.names() == null ? new JSONArray() : envars.names();
			String[] names = new String[namesArr.length()];
			for (int i = 0; i < namesArr.length(); i++) {
				names[i] = namesArr.getString(i);
			}
			JSONObject envarsCopy = new JSONObject(envars, names);
			return envarsCopy.put("baseUrl", String.format(url, envarsCopy.optString(KEY_APPID)));
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON error yields an empty object rather than the inherited settings.
			return new JSONObject();
		}
	}
}
