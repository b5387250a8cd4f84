/*
 * Signs an ApiRequest; getApiHttpRequest calls this before writing the body.
 */
package galnofen.android.core.api.security;

import galnofen.android.core.api.ApiRequest;

public interface ApiCredential {
	void signApiRequest(ApiRequest req);
}
