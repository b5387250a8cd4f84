package galnofen.android.core.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Http response object
 * 
 */
public class ApiResponse {

	private Logger log = new Logger(ApiResponse.class);

	private HttpResponse httpResponse;

	private ApiHeader header;
	private JSONObject params;
	private String method;
	private JSONObject error;

	private String payload;

	/**
	 * construct a response object using the HttpResponse
	 * 
	 * @param httpResponse
	 *            a HttpResponse object reference
	 * @throws IOException
	 * @throws GalnofenException 
	 * @throws JSONException 
	 */
	public ApiResponse(HttpResponse httpResponse) throws IOException, JSONException, GalnofenException {
		// Reads the whole body eagerly; payload stays "" when the entity has no content stream.
		this.httpResponse = httpResponse;
		HttpEntity entity = httpResponse.getEntity();
		payload = "";
		InputStream responseStream = entity.getContent();
		InputStream is = responseStream;
		if (responseStream != null) {
			Header header = entity.getContentEncoding();
			if (header != null) {
				String contentEncoding = header.getValue();
				// Any Content-Encoding value containing "gzip" is unzipped.
				if (contentEncoding.contains("gzip")) {
					is = new GZIPInputStream(responseStream);
				}
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line terminators, so lines are joined with no separator.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			payload = sb.toString();
			br.close();
		}
	}

	void processPayload() throws JSONException, GalnofenException {
		Header h = httpResponse.getEntity().getContentType();
		if (h != null && h.getValue() != null) {
			// Parameters after ';' are ignored, e.g. "application/json; charset=utf-8" compares as
			// "application/json".
			String contentTypeName = h.getValue().split(";")[0];
			if (contentTypeName.equalsIgnoreCase("application/json")) {
				JSONObject json = new JSONObject(payload);
				// Absent keys give "" for method and null for params and error.
				method = json.optString("method");
				params = json.optJSONObject("params");
				error = json.optJSONObject("error");
				try {
					// A missing or non-object header is only logged; header stays null and the
					// payload still counts as processed.
					header = new ApiHeader(json.getJSONObject("header"));
				} catch (JSONException e) {
					log.d(new GalnofenException("method: " + method + " params: " + params + " error: " + error, e));
				}
				return;
			}
		}
		// A missing or non-JSON content type fails, with the raw payload in the message.
		throw new GalnofenException("payload is not of content-type application/json : \n" + payload);
	}

	public JSONObject getParams() {
		return params;
	}

	public ApiHeader getHeader() {
		return header;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * retrieve payload in String
	 * 
	 * @return raw string of the payload
	 */
	public String getPayload() {
		return payload;
	}

	/**
	 * http response's status code
	 * 
	 * @return status code in int
	 */
	public int getStatusCode() {
		return httpResponse.getStatusLine().getStatusCode();
	}

	public boolean hasError() {
		return error != null;
	}

	public JSONObject getError() {
		return error;
	}
	
	/**
	 * get error type from the error object
	 * @return error type or null if error is not existed
	 */
	public String getErrorType(){
		// Returns "" when an error exists but has no type.
		return hasError()?getError().optString("type"):null;
	}
	
	/**
	 * get error sub type from the error object
	 * @return error sub type or null if error is not existed
	 */
	public String getErrorSubType(){
		return hasError()?getError().optString("subType"):null;
	}
	
	/**
	 * get error extra information from the error object
	 * @return error extra decription or null if error is not existed
	 */
	public JSONArray getErrorExtra(){
		return hasError()?getError().optJSONArray("extraInfo"):null;
	}
	
	/**
	 * extract shouldRetry from the error object from the response
	 * @return error.shouldRetry if error has been set, otherwise return true as default
	 */
	public boolean shouldRetry(){
		// True both when there is no error and when the error omits shouldRetry.
		boolean shouldRetry=true;
		if(hasError()){
			shouldRetry=getError().optBoolean("shouldRetry",true);
		}
		return shouldRetry;
	}
}
