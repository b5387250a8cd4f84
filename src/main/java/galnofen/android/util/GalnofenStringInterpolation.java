/*
 * Replaces {key} placeholders in a template with the string values of a JSON object. The
 * two-argument constructor first merges the extra object into a copy of the source and flattens
 * nested objects into bare and dotted keys. The one-argument constructor uses the object as given,
 * so only its top-level strings are substituted.
 */
package galnofen.android.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalnofenStringInterpolation {
	Logger logger = new Logger(GalnofenStringInterpolation.class);
	JSONObject jsonObj;
	private static final int MAX_STACKLEVEL = 5;
	
	public GalnofenStringInterpolation(JSONObject srcJson){
		jsonObj = srcJson;
	}

	public GalnofenStringInterpolation(JSONObject srcJson, JSONObject extraJson){
		JSONObject mergedJson;
		try {
			mergedJson = new JSONObject(srcJson.toString());
            JsonHelper.mergeJSONObject(mergedJson, extraJson);
			// If any JSONException is caught here, jsonObj stays null and interpolateString then
			// returns every template unchanged.
			jsonObj = flattenJson(mergedJson, 0);
		} catch (JSONException e) {
			logger.i("String interpolation : JSONException %s", e);
		}
	}

	public JSONObject flattenJson(JSONObject jsonObject, int stackLevel) {
		try {
			// Output starts as a full copy, so a nested object past the depth limit still stays
			// under its own key; it just isn't flattened.
			JSONObject output = new JSONObject(jsonObject.toString());
			Iterator<String> keysItr = jsonObject.keys();
			while(keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = jsonObject.get(key);			

				if(value instanceof JSONObject) {
					if (stackLevel < MAX_STACKLEVEL) { 
						JSONObject nestedJson = flattenJson((JSONObject)value, stackLevel+1);
						Iterator<String> nestedKeyItr = nestedJson.keys();
						while(nestedKeyItr.hasNext()) {
							String nestedKey = nestedKeyItr.next();
							Object nestedValue = nestedJson.get(nestedKey);
							output.put(nestedKey, nestedValue);
							// Each nested key is stored twice. For example, {"a":{"b":"x"}} adds
							// both b and a.b with the value "x". A bare nested key can overwrite
							// an outer key of the same name.
							output.put(key+"."+nestedKey, nestedValue);
						}
					} else {
						logger.i("String interpolation reaches max level");
					}
				} else if(value instanceof JSONArray) {
					logger.i("String interpolation ignores JsonArray : %s", value);
				} else {
					output.put(key, value);
				}
			}
			return output;
		} catch (JSONException e) {
			logger.i("String interpolation : JSONException %s", e);
		}
		return null;
	}
	public String interpolateString(String template){
		String output = template;
		if (jsonObj != null){
			Iterator<String> keysItr = jsonObj.keys();
			while(keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = jsonObj.opt(key);
				// Only string values are substituted; numbers, booleans and unflattened objects
				// leave their placeholders in place.
				if (value instanceof String){
					output = output.replace("{" + key + "}", (String)value);
				}
			}
			// Substitution runs before this collapse. With name="Ann", the template "{{name}}"
			// first becomes "{Ann}", while "{{other}}" with no such key becomes "{other}".
			return output.replaceAll("\\{\\{([^}]+)\\}\\}", "{$1}");
		}
		return template;
	}	
	
}
