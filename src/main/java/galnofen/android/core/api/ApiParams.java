/*
 * Holds a request's key-value parameters in a map and turns them into JSON through JsonHelper.
 */
package galnofen.android.core.api;

import java.util.HashMap;
import java.util.Map;

import galnofen.android.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiParams {

	public ApiParams() {
		params = new HashMap<String, Object>();
	}

	/**
	 * The given map is used directly, so changes made through either reference show in both.
	 */
	public ApiParams(Map<String, Object> map) {
		params = map;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void addParams(Map<String, Object> parameters) {
		getParams().putAll(parameters);
	}

	public void addParams(String key, Object value) {
		getParams().put(key, value);
	}

	public JSONObject toJson() throws JSONException {
		return JsonHelper.getJSON(getParams());
	}

	Map<String, Object> params;
}
