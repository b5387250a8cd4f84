/*
 * Signs requests with an HTTP Basic Authorization header built from the context's package name and
 * API key. The header value is computed on first use, cached, and added to the request's cached
 * base HttpPost.
 */
package galnofen.android.core.api.security;

import android.util.Base64;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.ApiRequest;

/**
 * Package name and API key credential
 */
public class HTTPBasicApiCredential implements ApiCredential {
	private String authHeader;
	private GalnofenContext env;

	private static final String basic = "Basic %s";

	public HTTPBasicApiCredential(GalnofenContext galnofenContext) {
		this.env = galnofenContext;
	}

	public String getAuthHeader() {
		if (authHeader == null) {
			String plainAuth = String.format("%s:%s", env.getPackageName(), env.getApiKey());
			try {
				// NO_WRAP keeps the header on one line.
				String basicAuth = new String(Base64.encode(plainAuth.getBytes(), Base64.NO_WRAP));
				authHeader = String.format(basic, basicAuth);
			} catch (NoClassDefFoundError e) {
				// Falls back to the util.Base64 encoder when android.util.Base64 cannot be loaded
				// at runtime.
				authHeader = String.format(basic, util.Base64.encodeToString(plainAuth.getBytes(), false));
			}
		}
		return authHeader;
	}

	public void signApiRequest(ApiRequest req) {
		req.getBaseHttpRequest().addHeader("Authorization", getAuthHeader());
	}
}
