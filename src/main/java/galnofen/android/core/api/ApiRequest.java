/*
 * Builds the signed HTTP POST for one API call. The caller sets method, header, params and
 * optional credential, then calls getApiHttpRequest. That call creates the HttpPost once, lets the
 * credential add its header, and writes the JSON body with gzip accepted. It caches the result in
 * httpRequest, and later calls return that same object.
 */
package galnofen.android.core.api;

import java.io.UnsupportedEncodingException;

import galnofen.android.core.api.security.ApiCredential;
import galnofen.android.core.exception.GalnofenException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * a request object to make API call to the backend server
 */
public class ApiRequest {
	/**
	 * Built once by getApiHttpRequest and then reused; while it is null, getBaseHttpRequest
	 * returns a fresh HttpPost that is not stored.
	 */
	private HttpEntityEnclosingRequestBase httpRequest;

	private ApiCredential credential;
	private ApiHeader header;
	private ApiParams params;
	private String method;

	public ApiRequest() {
	}

	/**
	 * copy constructor
	 * 
	 * @param apiRequest
	 */
	public ApiRequest(final ApiRequest apiRequest) {
		// A null source leaves every field null. The copy shares the source's credential, header
		// and params objects rather than cloning them, and never carries over an already built
		// httpRequest.
		if (apiRequest != null) {
			setCredential(apiRequest.getCredential());
			setHeader(apiRequest.getHeader());
			setParams(apiRequest.getParams());
			setMethod(apiRequest.getMethod());
		}
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public ApiCredential getCredential() {
		return credential;
	}

	public void setCredential(ApiCredential credential) {
		this.credential = credential;
	}

	public ApiHeader getHeader() {
		return header;
	}

	public void setHeader(ApiHeader header) {
		this.header = header;
	}

	public ApiParams getParams() {
		// Lazily creates and keeps an empty ApiParams, so this getter never returns null.
		return params == null ? params = new ApiParams() : params;
	}

	public void setParams(ApiParams params) {
		this.params = params;
	}

	/**
	 * get a HttpEntityEnclosingRequestBase object which is signed with no
	 * credential. Users should call getApiHttpRequest to get a HttpRequest ready to process
	 * 
	 * @return a httpEntityEnclosingRequestBasse object unsiged and unprocessed
	 */

	public HttpEntityEnclosingRequestBase getBaseHttpRequest() {
		// Before getApiHttpRequest has run, each call returns a different HttpPost, so headers
		// added to it are lost.
		return httpRequest != null ? httpRequest : new HttpPost();
	}

	/**
	 * get a processed HttpRequest ready to be consumed
	 * 
	 * @return HttpEntityEnclosingRequestBase object signed
	 * @throws GalnofenException
	 */
	public HttpEntityEnclosingRequestBase getApiHttpRequest() throws GalnofenException {
		// Only the first call builds the request; later changes to method, header or params do not
		// reach the returned object.
		if (httpRequest == null) {
			// The field must be assigned before signing: the credential adds its header through
			// getBaseHttpRequest, which now returns this same cached object.
			httpRequest = this.getBaseHttpRequest();
			if (getCredential() != null) {
				getCredential().signApiRequest(this);
			}
			httpRequest.addHeader("Accept-Encoding", "gzip");
			JSONStringer jsonStringer = new JSONStringer();
			try {
				jsonStringer.object();
				// The body has the shape {"api":"3","method":"m","header":{...},"params":{...}},
				// with the header key present only when a header is set.
				jsonStringer.key("api").value("3");
				jsonStringer.key("method").value(this.getMethod());
				if (this.getHeader() != null) {
					jsonStringer.key("header").value(new JSONObject(this.getHeader().get()));
				}
				// Always true because getParams never returns null, so a params object is always
				// written, empty if nothing was set.
				if (this.getParams() != null) {
					JSONObject paramsJson = this.getParams().toJson();
					jsonStringer.key("params").value(paramsJson);
				}
				jsonStringer.endObject();
				StringEntity jsonEntity = new StringEntity(jsonStringer.toString(), "UTF-8");
				jsonEntity.setContentType("application/json");
				httpRequest.setEntity(jsonEntity);
			} catch (JSONException e) {
				throw new GalnofenException(e);
			} catch (UnsupportedEncodingException e) {
				throw new GalnofenException(e);
			}
		}
		return httpRequest;
	}

}
