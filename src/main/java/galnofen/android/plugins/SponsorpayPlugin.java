/*
 * Provides a web view takeover that always reports itself available and whose envars carry a
 * filled-in "baseUrl". getEnvars uses the configured "baseUrl" or defaultURL as a format string
 * and copies the envars. It then replaces "baseUrl" in the copy with the format filled by appId,
 * install id, telephony device id and Android id, in that order.
 */
package galnofen.android.plugins;

import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.services.DeviceId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version="1.0")
public class SponsorpayPlugin extends WebviewPlugin implements TakeoverPlugin, EnvarsListener, galnofen.android.core.plugin.interfaces.Plugin {

	private static final String defaultURL = "http://iframe.sponsorpay.com/mbrowser?appid=%s&uid=%s&device_id=%s&android_id=%s";
	private static final String KEY_APPID = "appId";

	@Override
	public void init() {
		super.init();
		
	}

	@Override
	public boolean isAvailable(String zone, String feature) {
		return true;
	}

	@Override
	public void onEnvarsChange() {
		
	}
	
	@Override
	protected JSONObject getEnvars(){
		
		try {
			String url = super.getEnvars().optString("baseUrl", null);
			if(url == null){
				url = defaultURL;
			}
			
			JSONObject envars = super.getEnvars();
			JSONArray namesArr = envars.names();
			String[] names = new String[namesArr.length()];
			for(int i = 0; i<namesArr.length(); i++){
				names[i] = namesArr.getString(i);
			}
			// A copy with the same names, so the put below writes to it and not to the object
			// super.getEnvars() returned.
			JSONObject jsonObject = new JSONObject(envars, names);
			
			
			DeviceId deviceId = this.getGalnofenContext().getDeviceId();
			
			return jsonObject.put("baseUrl", 
					String.format(
							url, 
							jsonObject.optString(KEY_APPID),
							deviceId.getInstallId(),
							deviceId.getTeleponyDeviceId(),
							deviceId.getAndroidId()
							)
					);
			
		} catch (JSONException e) {
			// On a JSON error callers get an empty envars object.
			e.printStackTrace();
			return new JSONObject();
		}
		
	}
	
}
