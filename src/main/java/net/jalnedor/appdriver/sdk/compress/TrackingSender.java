/*
 * Records one tracking event per instance and sends it. The state of each event is kept in
 * app-private files that share a prefix built from the site id, the advertisement name, the mode,
 * the type or transaction id, the user id in mode 2, and the environment. writeTrackingFile saves
 * a pending JSON record. sendRequest builds a signed GET URL from SdkConfig values and the event,
 * and the response decides what happens next: the record is kept for a retry, a Retry-After time
 * is stored, or a sendComplete marker is written and the record is deleted. isSendComplete and
 * isWithinRetryAfter read those markers so that finished or postponed events are not written
 * again. The static helpers at the end manage separate appdriver_-prefixed files for the last IP,
 * per-session data and a session id list.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingSender {
	/**
	 * When set, it replaces SdkConfig.deeplinkBase as the target in the refresh parameter.
	 */
	String refreshUrl;
	private String transactionId;
	private String productName;
	private float price;
	private int quantity;
	private String transactionDate;
	private String priceCurrency;
	private String advertisementName;
	private int advertisementType = 0;
	private String fileNamePrefix;
	/**
	 * Name of the pending-record file; buildFileNames sets it.
	 */
	public String incompleteDataFile;
	private int trackingMode;
	/**
	 * Holds the Location value of the last 307 response and stays null until one arrives. The
	 * local variable of the same name in sendRequest hides this field, which is why it is assigned
	 * through this.
	 */
	String redirectUrl = null;

	/**
	 * Records an install event with type 0; this is never a purchase, so the file name uses the
	 * type.
	 */
	public TrackingSender(int trackingMode) {
		this.advertisementName = "install";
		buildFileNames(trackingMode, 0);
	}

	public TrackingSender(int trackingMode, String advertisementName) {
		this.advertisementName = advertisementName;
		buildFileNames(trackingMode, 0);
	}

	public TrackingSender(int trackingMode, int advertisementType,
			String advertisementName) {
		this.advertisementName = advertisementName;
		buildFileNames(trackingMode, advertisementType);
	}

	/**
	 * Only this constructor sets the transaction fields. They must be assigned before
	 * buildFileNames, because a purchase puts transactionId into the file prefix.
	 */
	public TrackingSender(int trackingMode, int advertisementType,
			String transactionId, String productName, float price,
			int quantity, String priceCurrency, String advertisementName,
			String transactionDate) {
		this.transactionId = transactionId;
		this.productName = productName;
		this.priceCurrency = priceCurrency;
		this.price = price;
		this.quantity = quantity;
		this.advertisementName = advertisementName;
		this.transactionDate = transactionDate;
		buildFileNames(trackingMode, advertisementType);
	}

	// whether transaction details are part of this tracking
	private boolean isPurchase() {
		// && binds tighter than ||, so this reads (mode 2 and type 3) or (mode 1 and type 1); for
		// example, mode 1 with type 3 gives false.
		if (trackingMode == 2
				&& advertisementType == 3
				|| trackingMode == 1
				&& advertisementType == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The mode and type are stored first because isPurchase reads these fields. Example: site "S",
	 * name "install", mode 1, type 0, production gives the prefix "S_install_1_0_production_" and
	 * the pending file "S_install_1_0_production_incomplete_data". The marker files add
	 * "sendComplete", "retryAfter" or "canceled" to the same prefix.
	 */
	private void buildFileNames(int trackingMode, int advertisementType) {
		this.trackingMode = trackingMode;
		this.advertisementType = advertisementType;

		StringBuilder sb = new StringBuilder();
		sb.append(SdkConfig.siteId);
		sb.append("_");
		sb.append(advertisementName);
		sb.append("_");
		sb.append(this.trackingMode);
		sb.append("_");
		if (isPurchase()) {
			sb.append(this.transactionId);
		} else {
			sb.append(this.advertisementType);
		}
		// The user id is added only in mode 2, so the same mode-2 event for different users gets
		// separate files.
		if (this.trackingMode == 2) {
			sb.append("_");
			sb.append(SdkConfig.userId);
		}
		sb.append("_");
		sb.append(AppDriverUtil.getEnvironmentName());
		sb.append("_");
		fileNamePrefix = sb.toString();
		sb.append("incomplete_data");
		incompleteDataFile = sb.toString();

		AppDriverUtil.logDebug(
				"AppDriverTrackingSender",
				incompleteDataFile);

	}

	/**
	 * Unlike a direct call to writeTrackingFile, this leaves an existing record untouched, so its
	 * resend counter is not increased.
	 */
	public final void retryIfNotSent() {
		String incompleteData = AppDriverUtil.readFile(incompleteDataFile);

		// create the record only when none is stored yet
		if (incompleteData == null) {
			writeTrackingFile();
		}
	}

	/**
	 * Saves or refreshes the pending record, unless a completion marker exists or a stored retry
	 * time has not yet passed. An existing record is read, deleted and written again with
	 * resend_counter one higher. A new record starts at 0, and a stored 5 is rewritten as 6. A
	 * stored 6 is above 5, so the record is deleted and not rewritten: at most seven writes, after
	 * which no record remains.
	 */
	public final void writeTrackingFile() {
		if (isSendComplete()) {
			return;
		}
		if (isWithinRetryAfter()) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			String incompleteData = null;
			int resendCounter = 0;
			if ((incompleteData = AppDriverUtil.readFile(incompleteDataFile)) != null) {
				JSONObject savedJson = new JSONObject(incompleteData);
				// The file is deleted before the counter check, so the early return below leaves
				// no record behind.
				SdkConfig.context.deleteFile(incompleteDataFile);
				resendCounter = savedJson.getInt("resend_counter");
				if (resendCounter > 5) {
					return;
				} else {
					resendCounter++;
				}
			}
			AppDriverUtil.logDebug("makejson","making json data");
			json.put("tracking_mode",trackingMode);
			// The key is "advertisement". Lowercasing with Locale.ENGLISH keeps "I" becoming "i"
			// whatever the device locale is, for example under Turkish rules.
			json.put("ADVERTISEMENT".toLowerCase(Locale.ENGLISH), advertisementName);
			json.put("resend_counter", resendCounter);
			json.put("advertisement_type", advertisementType);
			if (isPurchase()) {
				json.put("transaction", transactionId);
				json.put("production", productName);
				json.put("price", price);
				json.put("quantity", quantity);
				json.put("price_currency", priceCurrency);
				json.put("date", transactionDate);
				AppDriverUtil.logDebug("t_date", transactionDate);
			}

			// Milliseconds since the epoch at the moment of saving.
			json.put("timestamp", new Date().getTime());
			AppDriverUtil.writeFile(incompleteDataFile, json.toString());

		} catch (NullPointerException e) {
			AppDriverUtil.logException(
					"AppDriverTrackingSender", "createFile", e);
		} catch (JSONException e) {
			AppDriverUtil.logException(
					"AppDriverTrackingSender", "createFile", e);
		}
		return;
	}

	void sendRequest() {
		// Redirects are turned off so that a 307 reaches the status handling below instead of
		// being followed.
		HttpClient client = new DefaultHttpClient();
		HttpClientParams.setRedirecting(client.getParams(), false);
		HttpParams httpParameters = client.getParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		SortedMap<String, String> params = new TreeMap<String, String>();
		// The key is "identifier"; a null user id is sent as an empty string.
		params.put("IDENTIFIER".toLowerCase(Locale.ENGLISH), AppDriverUtil.nullToEmpty(SdkConfig.userId));
		params.put("user", SdkConfig.userHash);
		params.put("sdk", "4.0.4");
		params.put("app", AppDriverUtil.getAppVersion());
		params.put("carrier", SdkConfig.networkOperatorName);
		params.put("spn", SdkConfig.simOperatorName);
		params.put("system", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		// The privileged key is added only when busybox can be started; otherwise it is absent.
		if (AppDriverUtil.hasBusybox()) {
			params.put("privileged", "1");
		}

		// The refresh value is deeplinkType + ";URL=" + target. refreshUrl takes precedence over
		// deeplinkBase, and when both are null no refresh parameter is sent.
		StringBuilder sbDeepLink = new StringBuilder();
		sbDeepLink.append(SdkConfig.deeplinkType);
		sbDeepLink.append(";URL=");
		if(refreshUrl != null){
			sbDeepLink.append(refreshUrl);
			params.put("refresh", sbDeepLink.toString());
		}else if(SdkConfig.deeplinkBase != null){
			sbDeepLink.append(SdkConfig.deeplinkBase);
			params.put("refresh", sbDeepLink.toString());
		}

        StringBuilder urlBuilder = new StringBuilder("");
		// A mode-1 purchase goes to path "3.0.<siteId>t" and other mode-1 events go to
		// "3.1.<siteId>a". For any mode other than 1 or 2, the builder stays empty and the URL is
		// just "?" plus the query.
		if (trackingMode == 1) {
            if (isPurchase()) {
                params.put("transaction", transactionId);
                // The product is sent as "name:quantity", for example "coin:3".
                params.put("product", (productName + ":" + String.valueOf(quantity)));
                // The total is sent as a float string: price 1.5 with quantity 2 gives "3.0".
                params.put("price", String.valueOf(price * quantity));
                params.put("price_locale", "JP");
                params.put("price_currency", priceCurrency);
                params.put("date", transactionDate);
                urlBuilder.append(AppDriverUtil.getBaseUrl());
                urlBuilder.append("3");
                urlBuilder.append(".");
                urlBuilder.append("0");
                urlBuilder.append(".");
                urlBuilder.append(SdkConfig.siteId);
                urlBuilder.append("t");
            } else {
                params.put("ADVERTISEMENT".toLowerCase(Locale.ENGLISH), advertisementName);

                urlBuilder.append(AppDriverUtil.getBaseUrl());
                urlBuilder.append("3");
                urlBuilder.append(".");
                urlBuilder.append("1");
                urlBuilder.append(".");
                urlBuilder.append(SdkConfig.siteId);
                urlBuilder.append("a");
            }
        } else if (trackingMode == 2) {
            // Mode 2 uses path "1.0.<siteId>", followed by "z" for type 2 and "t" for any other
            // type. Here the unit price and the quantity are sent separately.
            urlBuilder.append(AppDriverUtil.getGyroBaseUrl());
            urlBuilder.append("1");
            urlBuilder.append(".");
            urlBuilder.append("0");
            urlBuilder.append(".");
            urlBuilder.append(SdkConfig.siteId);
            switch (advertisementType) {
                //in case of gyro , add "z" as last character of url

                case 2:
                    urlBuilder.append("z");
                    break;
                default:
                    urlBuilder.append("t");
                    break;
            }
            params.put("ADVERTISEMENT".toLowerCase(Locale.ENGLISH), advertisementName);
            if (isPurchase()) {
                params.put("transaction", transactionId);
                params.put("product", productName);
                params.put("price", String.valueOf(price));
                params.put("quantity", String.valueOf(quantity));
                params.put("price_currency", priceCurrency);
            }
        }
		// The digest covers every value in the map's sorted key order, ending with appKey.
		String queryString = AppDriverUtil.buildSignedQuery(params, SdkConfig.appKey);
		urlBuilder.append("?");
		urlBuilder.append(queryString);
		String sendUrl = urlBuilder.toString();
		HttpGet httpGet = new HttpGet(sendUrl);
		HttpResponse response=null;

		AppDriverUtil.logInfo("sendUrl: ", sendUrl);

		try {
			response = client.execute(httpGet);
			int actionStatus = response.getStatusLine().getStatusCode();
			AppDriverUtil.logInfo("action status: ",
					String.valueOf(actionStatus));
			// Any status of 400 or above rewrites the pending record, which raises its resend
			// counter.
			if (actionStatus >= 400) {
				// Error response. Save status to retry later
				AppDriverUtil.logInfo("AppDriverTrackingSender",
						"failed to send");
				writeTrackingFile();
				return;
			} else if (actionStatus == 307) {
				AppDriverUtil.logInfo("AppDriverTrackingSender",
						"received 307");
				//tracking status must be re-saved. don't delete

				Header retryAfter = response.getFirstHeader("Retry-After");

				// A 307 without a Location header is only logged, and the record stays as it was.
				// With a Location, the record is rewritten, a retry time is stored when
				// Retry-After is present, and the URL is kept in the field.
				Header locationHeader = response.getFirstHeader("Location");
				String redirectUrl = locationHeader == null ? null : locationHeader.getValue();
				if (redirectUrl != null) {
					writeTrackingFile();

					//append retryAfter if exists
					if (retryAfter != null) {
						String retryTimeStr = retryAfter.getValue();
						// The header value is handled as a whole number of seconds.
						scheduleRetry(retryTimeStr);
					}

					this.redirectUrl = redirectUrl;
				} else {
					AppDriverUtil.logError("AppDriverTrackingSender",
							"no Location header in 307 response");
				}
			} else {
				// Success
				AppDriverUtil.logInfo("AppDriverTrackingSender",
						"received 200");
				// 200 remove tracking file
				// if Retry-After header, save and save tracking file
				Header retryAfter = response.getFirstHeader("Retry-After");
				// Every status below 400 other than 307 counts as success. With Retry-After, the
				// record is kept and a retry time is stored; without it, the completion steps
				// below run.
				if (retryAfter != null) {
					String retryTimeStr = retryAfter.getValue();
					writeTrackingFile();
					scheduleRetry(retryTimeStr);
				} else {
					AppDriverUtil.logInfo(
							"AppDriverTrackingSender",
							"request complete");
					// The sendComplete marker is written only for mode 1 or install events, so
					// other mode-2 events can be recorded again by later writeTrackingFile calls.
					if (trackingMode == 1 || advertisementName.equals("install")) {
						StringBuilder sbComplete = new StringBuilder(fileNamePrefix);
						sbComplete.append("sendComplete");
						AppDriverUtil.writeFile(sbComplete.toString(), "1");
					}
					// The pending record is removed once sending is complete.
					SdkConfig.context.deleteFile(incompleteDataFile);
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException is only logged and the record is not rewritten, while the
			// protocol and I/O failures below save it for a retry.
			AppDriverUtil.logException(
					"AppDriverTrackingSender",
					"failed to send request", e);
		} catch (ClientProtocolException e) {
			AppDriverUtil.logException(
					"AppDriverTrackingSender",
					"failed to send request", e);
			writeTrackingFile();
		} catch (IOException e) {
			AppDriverUtil.logException(
					"AppDriverTrackingSender",
					"failed to send request", e);
			writeTrackingFile();
		}
	}

	//保存
	private void scheduleRetry(String retryTime) {
		AppDriverUtil.logDebug("AppDriverTrackingSender",
				"Retry-After is " + retryTime);
		Date now = new Date();
		// The retry time is now plus the given seconds; for example, "120" gives now + 120000 ms.
		long retryAfter = now.getTime() + Integer.parseInt(retryTime) * 1000;
		Date retryAfterDate = new Date(retryAfter);
		// The time is stored as formatted text with second precision, the form isWithinRetryAfter
		// parses back.
		String retryAfterString = AppDriverUtil.formatDate(retryAfterDate);
		StringBuilder sb = new StringBuilder(fileNamePrefix);
		sb.append("retryAfter");
		AppDriverUtil.writeFile(sb.toString(), retryAfterString);
	}

	/**
	 * The marker counts as present whenever readFile returns text, even an empty string; only a
	 * missing or unreadable file gives false.
	 */
	boolean isSendComplete() {
		StringBuilder sb = new StringBuilder(fileNamePrefix);
		sb.append("sendComplete");
		String sendCompleteString = AppDriverUtil.readFile(sb.toString());
		AppDriverUtil.logInfo("AppDriverTrackingSender",
				"checking file " + sb.toString());
		if (sendCompleteString != null) {
			AppDriverUtil.logInfo("AppDriverTrackingSender",
					"sending is completed");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes a "canceled" marker beside the other files of this event; isCanceled checks whether
	 * it exists.
	 */
	public final void cancel() {
		AppDriverUtil.writeFile(fileNamePrefix + "canceled", "1");
	}

	boolean isCanceled() {
		return AppDriverUtil.readFile(fileNamePrefix + "canceled") != null;
	}

	/**
	 * Returns true while the stored retry time is not earlier than now. Date.compareTo returns -1,
	 * 0 or 1, so -1 means the time has passed. For example, stored 10:00:00 with now 10:00:05
	 * gives -1 and false, and an equal time gives true.
	 */
	boolean isWithinRetryAfter() {
		StringBuilder sb = new StringBuilder(fileNamePrefix);
		sb.append("retryAfter");
		String retryAfterString = AppDriverUtil.readFile(sb.toString());
		if (retryAfterString == null) {
			return false;
		} else {
			Date retryAfterDate = AppDriverUtil.parseDate(retryAfterString);
			int compare = retryAfterDate.compareTo(new Date());
			if (compare == -1) {
				return false;
			} else {
				AppDriverUtil.logDebug("AppDriverTrackingSender",
						"filename:" + sb.toString());
				AppDriverUtil.logDebug("AppDriverTrackingSender",
						"within retry after time");
				return true;
			}
		}
	}

	/**
	 * Builds no file names, so fileNamePrefix and incompleteDataFile stay null.
	 */
	public TrackingSender() {
		super();
	}
	/**
	 * Returns an empty string when appdriver_last_ip is missing or cannot be read.
	 */
	static String loadLastIp(Context context) {
		StringBuilder sb = new StringBuilder();
		try {
			FileInputStream fis = context.openFileInput("appdriver_last_ip");
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			isr.close();
			fis.close();
		} catch (NullPointerException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"getLastIp", e);
		} catch (FileNotFoundException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"getLastIp", e);
		} catch (IOException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"getLastIp", e);
		}
		return sb.toString();
	}

	/**
	 * Reads "appdriver_" + fileName, the same name saveData writes, with its lines joined. Returns
	 * null when the file is missing or cannot be read.
	 */
	static String loadData(Context context, String fileName) {
		String newPostData = null;
		try {
			FileInputStream fis = context.openFileInput("appdriver_" + fileName);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			newPostData = sb.toString();
			br.close();
			isr.close();
			fis.close();
		} catch (NullPointerException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"addPostData", e);
		} catch (FileNotFoundException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"addPostData", e);
		} catch (IOException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"addPostData", e);
		}
		return newPostData;
	}

	/**
	 * First puts ip into data, replacing any earlier "ip" value; a JSONException is rethrown
	 * unchecked. Then it writes only ip to appdriver_last_ip, and data itself is not saved here.
	 */
	static void saveLastIp(Context context, String ip, JSONObject data) {
		try {
			data.put("ip", ip);//overwrite previous ip
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		try {
			FileOutputStream fos = context.openFileOutput("appdriver_last_ip", Context.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			pw.append(ip);
			pw.close();
		} catch (NullPointerException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"saveCurrentIp", e);
		} catch (UnsupportedEncodingException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"saveCurrentIp", e);
		} catch (FileNotFoundException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"saveCurrentIp", e);
		}
	}

	/**
	 * One session id per line; returns an empty list when the file is missing or cannot be read.
	 */
	static List loadSessionIdList(Context context) {
		List list = new ArrayList();
		try {
			FileInputStream fis;
			fis = context.openFileInput("appdriver_session.list");
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
			br.close();
			isr.close();
			fis.close();
		} catch (NullPointerException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"getSessionIdList", e);
		} catch (FileNotFoundException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"getSessionIdList", e);
		} catch (IOException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"getSessionIdList", e);
		}
		return list;

	}

	/**
	 * Mode 0 is MODE_PRIVATE, so the whole file is replaced with one id per line, each ending in
	 * "\n", in the list's order.
	 */
	static void saveSessionIdList(Context context, List list) {
		try {
			FileOutputStream fos = context.openFileOutput("appdriver_session.list",
					0);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			Iterator it = list.iterator();
			while (it.hasNext()) {
				String sid = (String) it.next();
				pw.append(sid + "\n");
			}

			pw.close();
			fos.close();
		} catch (NullPointerException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"updateSessionIdList", e);
		} catch (UnsupportedEncodingException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"updateSessionIdList", e);
		} catch (FileNotFoundException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"updateSessionIdList", e);
		} catch (IOException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"updateSessionIdList", e);
		}
	}

	/**
	 * Writes the JSON text to "appdriver_" + fileName, replacing any earlier content.
	 */
	static void saveData(Context context, JSONObject data, String fileName) {
		try {
			FileOutputStream fos = context.openFileOutput("appdriver_" + fileName, Context.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			pw.append(data.toString());
			pw.close();
		} catch (NullPointerException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"saveData", e);
		} catch (UnsupportedEncodingException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"saveData", e);
		} catch (FileNotFoundException e) {
			AppDriverUtil.logException("LogEventFileUtils",
					"saveData", e);
		}
	}

	/**
	 * For each id, deletes its "appdriver_<id>" data file and removes the first matching entry
	 * from the saved list. List.remove drops only one occurrence, so a duplicate id stays listed.
	 * The shortened list is then written back.
	 */
	static void removeSessionIds(Context context, List sessionList) {
		List savedSessionList = loadSessionIdList(context);
		Iterator iter = sessionList.iterator();
		while (iter.hasNext()) {
			String sid = (String) iter.next();
			context.deleteFile("appdriver_" + sid);
			boolean removeResult = savedSessionList.remove(sid);
			AppDriverUtil.logInfo("LogEventFileUtils",
					"removeSid: " + sid + " " + removeResult);
		}
		saveSessionIdList(context, savedSessionList);
		// This empties only the local copy, after it has already been saved.
		savedSessionList.clear();
	}
}
