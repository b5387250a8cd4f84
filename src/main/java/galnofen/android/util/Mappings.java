/*
 * Looks up strings in a mappings sub-object of a JSON configuration. Keys that are missing, or
 * that map to a nested object, fall back to a default string. The constructor merges the chosen
 * section into its own empty object, so an absent or null section leaves no keys.
 */
package galnofen.android.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Mappings {

	private static Logger log = new Logger(Mappings.class);

	private JSONObject mappings = new JSONObject();
	private String defaultMappingValue = null;

	public Mappings(JSONObject json) {
		this(json, "mappings", "defaultMapping");
	}

	public Mappings(JSONObject json, String mappingKey, String defaultKey) {
		if (json != null) {
			if (json.has(mappingKey) && !json.isNull(mappingKey)) {
				mappings = JsonHelper.mergeJSONObject(mappings, json.optJSONObject(mappingKey));
			}
			if (json.has(defaultKey)) {
				// A default given as an object clears the default to null; any other value is read
				// through optString.
				if (json.optJSONObject(defaultKey) == null)
					defaultMappingValue = json.optString(defaultKey, defaultMappingValue);
				else
					defaultMappingValue = null;
			}

		}
	}

	public String map(String key) {
		// With {"a":"x","b":{}} and the default "d", map("a") is "x", while map("b") and map("c")
		// are both "d".
		if (mappings.optJSONObject(key) == null)
			return mappings.optString(key, defaultMappingValue);
		else
			return defaultMappingValue;
	}

	public ArrayList<String> getAllKeys() {
		ArrayList<String> keyList = new ArrayList<String>();
		Iterator<String> iterator = mappings.keys();
		while (iterator.hasNext()) {
			keyList.add(iterator.next());
		}
		return keyList;

	}
}
