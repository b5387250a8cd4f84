/*
 * Converts trees of Java Lists and Maps into org.json arrays and objects, recursing into nested
 * lists and maps. It also merges one JSON object or array into another in place. mergeJSONObject
 * recurses into objects present on both sides and appends arrays present on both sides; otherwise
 * the incoming value replaces the old one. The opt helpers return shared empty instances instead
 * of null.
 */
package galnofen.android.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * These fallbacks are shared by every caller, so callers must not put anything into them.
	 */
	public final static JSONObject NULL_OBJ = new JSONObject();
	public final static JSONArray NULL_ARR  = new JSONArray();
	
	public static JSONArray getJSON(List list) throws JSONException {
		
		Iterator iter = list.iterator();
		
		JSONArray holder = new JSONArray();
		
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof List) {
				List innerlist = (List) obj;
				holder.put(getJSON(innerlist));
			} else if (obj instanceof Map) {
				Map<String, Object> innerMap = (Map<String, Object>) obj;
				holder.put(getJSON(innerMap));
			} else {
				// A Java null becomes JSONObject.NULL, so the list's element count and positions
				// are kept.
				holder.put(obj == null ? JSONObject.NULL : obj);
			}
		}
		return holder;
	}

	public static JSONObject getJSON(Map<String, Object> map) throws JSONException {

		Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();

		JSONObject holder = new JSONObject();

		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			Object obj = entry.getValue();

			if (obj instanceof List) {
				List innerList = (List) obj;
				JSONArray array = getJSON(innerList);
				holder.put(entry.getKey(), array);

			} else if (obj instanceof Map) {
				Map<String, Object> innerMap = (Map<String, Object>) obj;
				holder.put(entry.getKey(), getJSON(innerMap));
			} else {
				// org.json's put removes the key when given a null value, so substituting
				// JSONObject.NULL keeps the key present with an explicit null.
				holder.put(entry.getKey(), obj == null ? JSONObject.NULL : obj);
			}
		}
		return holder;
	}
	
	/**
	 * Appends every element in order without removing duplicates: [1,2] merged with [2,3] gives
	 * [1,2,2,3]. It mutates jArray and returns it.
	 */
	public static JSONArray mergeJSONArray(JSONArray jArray, JSONArray jArrayToMerge){
		try{
			for(int i=0; i< jArrayToMerge.length();i++){
				jArray.put(jArrayToMerge.get(i));
			}
    	} catch (JSONException e) {
    			e.printStackTrace();
    	}
    	return jArray;
	}
    public static JSONObject mergeJSONObject(JSONObject json, JSONObject jsonToMerge) {
    	Iterator keys = jsonToMerge.keys();
    	while(keys.hasNext()){
    		String key = (String)keys.next();
    		try {
    			Object objm = jsonToMerge.get(key);
	    		if(!json.has(key)){
	    			json.put(key,objm);
	    		}else {
	    			Object obj = json.get(key);
	    			// Example: merging {"a":{"y":2},"b":[2],"c":3} into {"a":{"x":1},"b":[1]}
	    			// gives {"a":{"x":1,"y":2},"b":[1,2],"c":3}. A type mismatch on a key lets the
	    			// incoming value win.
	    			if(obj instanceof JSONObject && objm instanceof JSONObject){
	    				mergeJSONObject((JSONObject)obj, (JSONObject)objm);
	    			}else if(obj instanceof JSONArray && objm instanceof JSONArray){
	    				mergeJSONArray((JSONArray)obj, (JSONArray)objm);
	    			}else {
	    				json.put(key,objm);
	    			}
	    		}
    		}catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	return json;
    }    
    
    public static JSONObject optJSONObject(JSONObject json, String key){
    	JSONObject obj = json.optJSONObject(key);
    	return obj != null ? obj : NULL_OBJ;
    }
    public static JSONArray optJSONArray(JSONArray json, int key){
    	JSONArray obj = json.optJSONArray(key);
    	return obj != null ? obj : NULL_ARR;
    }

}
